/*
 * Groups the shared connection states: a three-value enum, and integer network-state codes that
 * step from no network through gateway login to business-server login.
 */
package com.torteren.datacenter.entity;

/**
 * ClassName:PublicEnum
 * Description:描述所有公有的枚举对象
 */
public class PublicEnum {
	public enum CONNECT_STATE {
		CON_NONE,
		CON_CONNECT,
		CON_BUSINESS
	}

	/**
	 * Codes 2 to 4 cover the gateway server and 5 to 7 the business server, each as in progress,
	 * success and failure.
	 */
	public static class NetworkState {
		public static final int CON_NETWORK_NONE = 1;
		public static final int CON_CSERVICE_ING = 2; // 以获取网络，正在连接网关服务器；
		public static final int CON_CSERVICE_SUCCESS = 3; // 登陆网关服务器成功；
		public static final int CON_CSERVICE_FAIL = 4; // 登陆网关服务器失败；
		public static final int CON_BSERVICE_ING = 5; // 连接业务服务器中；
		public static final int CON_BSERVICE_SUCCESS = 6; // 业务服务器登陆成功；
		public static final int CON_BSERVICE_FAIL = 7; // 业务服务器登陆失败；

		public static final int CON_LOGING_OUT = 8; // 正在退出中

		public static final int NETWORK_AVILABEL = 9;   // 获取到服务器地址
	}

}
