package com.torteren.datacenter.entity;

/**
 * mRet starts at -1, which is outside codes 0 to 12, so a result that was never filled never reads
 * as success.
 */
public class CheckBizResult {
	/**
	 * imsi 该IMSI值为空时，表明用户未注册 0: 业务提供成功 1: 参数错误 2: IMSI to 用户ID映射错误 3:
	 * 验证用户合法性失败 4: 服务器内部错误 5: 业务器超载，没有空闲的Session 6: 会话验证查询不到IP，port, tea_key-
	 * 7: 连接会话服务器失败 8: 连接业务服务器失败 9: 发送消息头失败 10: 发送消息体失败 11: 接收消息头失败 12:
	 * 接收消息体失败
	 */
	public int mRet = -1;

	/**
	 * 业务服务器IP地址
	 */
	public String mBusiIP = "";

	/**
	 * 业务服务器端口
	 */
	public String mPort = "";

	/**
	 * 会话信息
	 */
	public String mTeaKey = "";

	/**
	 * sessionId
	 */
	public String mSessionId = "";

	/**
	 * 大客户端userid
	 */
	public int userId = 0;
}
