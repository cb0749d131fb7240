package com.quarirex.vbaby.receivemsglistener;

import com.quarirex.vbaby.service.DataCenterService;
import com.torteren.datacenter.msgdistribute.MsgDistribute;

/**
 * 监听接收到的消息管理类
 *
 */
public class ReceiveMsgManager {

	/**
	 * 注册service需要监听的指令
	 * @param service service对象
	 */
	public static void registerReceiveMsgListener(DataCenterService service){
		//消息中心的消息
		MsgDistribute.getInstance().registerMsgListen(new ReceiveMsgCenterListener(service));
		//透传的消息
		MsgDistribute.getInstance().registerMsgListen(new ReceivePassiveMsgListener(service));
		//系统消息
		MsgDistribute.getInstance().registerMsgListen(new ReceiveOfflineMsgListener(service));
		//老家对讲的消息
		MsgDistribute.getInstance().registerMsgListen(new ReceiveChatMsgListener(service));
	}
}
