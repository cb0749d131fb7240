/*
 * Handles the other-device-login message: clears the service's isNeedLogin flag and broadcasts the
 * raw content, tagged TYPE_OTHER_DEVICE_LOGIN, inside the app package. Unlike the chat and
 * message-center listeners, it does not require context.ack.
 */
package com.quarirex.vbaby.receivemsglistener;

import android.content.Intent;

import com.quarirex.vbaby.service.DataCenterService;
import com.quarirex.vbaby.utils.Constant;
import com.torteren.datacenter.msgdistribute.MsgInfo;
import com.torteren.datacenter.utils.DataCenterLog;

/**
 * 监听系统消息
 *
 */
public class ReceiveOfflineMsgListener extends BaseReceiveMsgListener {

	public ReceiveOfflineMsgListener(DataCenterService service) {
		super(service, Constant.TYPE_OTHER_DEVICE_LOGIN);
	}

	@Override
	public void receive(MsgInfo msg) {
		DataCenterLog.i(TAG, "**********************offline msg start***********************");
		if(msg != null && context != null){
			context.isNeedLogin = false;
			DataCenterLog.i(TAG, "msg:"+msg.content);
			Intent pushMsg = new Intent("LvMeng_action_push_msg");
			pushMsg.setPackage(context.getPackageName());
			pushMsg.putExtra("type", Constant.TYPE_OTHER_DEVICE_LOGIN);
			// The content is forwarded unparsed; receivers must interpret it.
			pushMsg.putExtra("content", msg.content);
			//发出通知
			context.sendBroadcast(pushMsg);
		}
	}
	

}
