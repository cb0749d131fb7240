package com.torteren.datacenter.service;

public final class R {
	public static final class drawable{
		public static final int icon=0x7f02012c;
		public static final int share=0x7f020194;
	}
	
	public static final class string{
		public static final int app_name=0x7f060059;
		public static final int hello=0x7f060058;
	}
	
	public static final class layout{
		public static final int gridview_item=0x7f030049;
		public static final int activity_main=0x7f030017;
		public static final int param_item=0x7f030072;
		public static final int testconnect=0x7f030081;		
	}
	
	public static final class id{
		public static final int iv=0x7f0a00ff;
		public static final int gridview=0x7f0a0152;
		public static final int tv_content=0x7f0a018f;
		public static final int gridview_btn=0x7f0a0186;
		public static final int btn_login=0x7f0a022b;
		public static final int dialog_content=0x7f0a01fd;
		public static final int et_password=0x7f0a022a;
		public static final int et_userid=0x7f0a0229;		
	}
}
