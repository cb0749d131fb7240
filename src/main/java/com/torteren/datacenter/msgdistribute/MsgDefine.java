/*
 * Integer message types; MsgDistribute delivers each message to listeners with an equal type.
 */
package com.torteren.datacenter.msgdistribute;

public class MsgDefine {
	/**
	 * 用户被踢下线
	 */
	public final static int MSG_TYPE_OUTLINE = 1;
	/**
	 * 信箱消息
	 */
	public final static int MSG_TYPE_MSGBOX = 2;
	/**
	 * 好友邀请
	 */
	public final static int MSG_TYPE_FRIENDREQUEST =3;  
	
}
