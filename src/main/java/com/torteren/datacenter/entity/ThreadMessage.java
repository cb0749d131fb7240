/*
 * Message codes for passing work between threads, grouped by numeric range: timer codes at 0x1000,
 * send-thread codes from 0x300, receive-thread codes from 0x500 and main-thread codes from 0x100.
 * A child-exit code and HTTP request types are also defined here.
 */
package com.torteren.datacenter.entity;

/**
 * ClassName:ThreadMessage
 */
public class ThreadMessage {
	public static final int MESSAGE_TIMER_HEARTBEAT=0x1000;
	public static final int MESSAGE_NET_TIMER_OUT=0x1001;

	/**
	 * SN_MESSAGE_BASE and SN_SEND_DATA share the value 0x300, as do RV_MESSAGE_BASE and
	 * RV_RECEIVE_NET_DATA at 0x500, so each pair names the same number.
	 */
	public static final int SN_MESSAGE_BASE=0x300;
	//发送包数据
	public static final int SN_SEND_DATA=0x300;
	//链接网关服务器
	public static final int SN_CONNECT=0x301;
	//用户登陆
	public static final int SN_VALIDATE=0x317;
	//下线关闭socket
	public static final int SN_OFF_SOCKET=0x318;

	public static final int RV_MESSAGE_BASE=0x500;
	public static final int RV_RECEIVE_NET_DATA=0x500;

	public static final int MAIN_MESSAGE_BASE=0x100;

	public static final int MAIN_SEND_THREAD_QUEUE=0x100;
	public static final int MAIN_RECEIVE_THREAD_QUEUE=0x101;
	public static final int MAIN_HTTP_THREAD_QUEUE=0x102;
	public static final int MAIN_DISCONNECT = 0x104;
	/**
	 * 0x103 is declared after 0x104 but fills the gap, so the main-thread codes run from 0x100 to
	 * 0x10B with no holes.
	 */
	public static final int MAIN_RESPONSE_CLIENT_DATA=0X103;

	public static final int MAIN_SOCKET_ERROR = 0x105;
	public static final int MAIN_PARSE_ERROR = 0x106;
	public static final int MAIN_SEND_DATALEN = 0x107;
	public static final int MAIN_RECEIVE_DATALEN = 0x108;
	public static final int MAIN_CLIENT_CONNBUSS_ERR = 0x109;
	public static final int MAIN_CLIENT_CONNCONN_ERR = 0x10A;
	public static final int MAIN_CLEAN_CONNCONNS = 0x10B; // 恢复连接状态
	
	public static final int CHILD_EXIT_THREAD=0x01;
	
	//http type;
	public static final int HTTP_TYPE_POST	=  0x03;
	public static final int HTTP_TYPE_GET   =  0x02;
	public static final int HTTP_TYPE_POST_FILE = 0x04;
	public static final int HTTP_TYPE_POST_UPLOADFILE = 0x05;

}
