/*
 * Shared protocol constants: one-byte system-type tags, command codes for client packets, and
 * numeric result and error codes.
 */
package com.torteren.datacenter.entity;

public class BaseDefine {
	public static final byte SYSTEM_TYPE_HUD = 0x0; // HUD
	public static final byte SYSTEM_TYPE_IOS = 0x1; // IOS
	public static final byte SYSTEM_TYPE_ANDROID = 0x2; // Android
	public static final byte SYSTEM_TYPE_WEB = 0x3;   // web

	public static final int CMD_CLIENT_HEARTBEAT     =   0x0010;     // 心跳
	public static final int CMD_CLIENT_LOGIN         =   0x0011;     // 登陆
	public static final int CMD_CLIENT_LOGIN_ACK     =   0x0012;     // 登陆ACK
	public static final int CMD_CLIENT_LOGOFF        =   0x0013;     // 登出
	public static final int CMD_CLIENT_LOGOFF_ACK    =   0x0014;     // 登出ACK
	public static final int CMD_CLIENT_UPLOADPOSITION =  0x0015;     // 上传位置
	public static final int CMD_CLIENT_UPLOADSERSON   =  0x0017;    //上传搜索
	/**
	 * This value is outside the short range, so MsgDistribute compares it as (short)
	 * CMD_CLIENT_P2P. That cast wraps 0x9002 (36866) to -28670, which matches the 16-bit command
	 * field.
	 */
	public static final int CMD_CLIENT_P2P=			0x9002;
	public static final int CMD_CLIENT_P2P_ACK=			0x9001;
	public static final int CMD_CLIENT_LOGINOFF_MSG=0x113;

	/**
	 * The cast stores -17 in the signed byte, and widening it to int keeps -17. A comparison
	 * against an unsigned value of 239 therefore needs masking with 0xFF.
	 */
	public static final byte RET_NETCONNECT_FAIL     =   (byte)0xEF;     // 连接失败或断开
	/**
	 * OK
	 */
	public static final int RET_SUCCESS=238;
	/**
	 * 网络未连接
	 */
	public static final int RET_NETWORK_UNAVALIABLE=235;
	/**
	 * 网络连接错误
	 */
	public static final int RET_NETWORK_ERROR=236;
	/**
	 * 网络超时
	 */
	public static final int RET_NETWORK_TIMEOUT=237;

	/*
	 * 异常：登出
	 */
	public static final int ERR_LOGINOUT=251;
	/**
	 * 异常：异地登陆
	 */
	public static final int ERR_RELOGIN =252;
	/**
	 * 异常：异常数据类型
	 */
	public static final int ERR_DATA_ERROR =253;

	/**
	 * 异常：网络断开
	 */
	public static final int ERR_NETWORK_DISCON=254;
	/**
	 * 异常：网络连接错误
	 */
	public static final int ERR_NETWORK_ERROR=255;
}
