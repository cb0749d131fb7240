package com.torteren.datacenter.entity;

/**
 * mnRet -1 means no result yet. The other defaults stand until the caller overwrites them.
 */
public class UserLogin {
	public int mnRet = -1;

	// 网络返回 http result

	// 用户登录名
	public int userId = 1008;

	// 用户密码
	public String password = "json";

	// 可用状态
	public byte status = 0;

	// 登录类型
	public byte loginType = 0;

	// 客户端版本
	public int version = 0x10000;
}
