/*
 * Handles message-center pushes. It parses the content into a MsgInfoDetail and broadcasts a
 * new-message signal. It then notifies the user, titled with the category name for the message's
 * type. When MsgUtil.categoryInfo is null, the categories are first fetched from the server and
 * the notification is sent from that callback. The fetched result is used only for this one
 * notification.
 */
package com.quarirex.vbaby.receivemsglistener;

import android.content.Intent;
import android.util.Log;

import com.quarirex.vbaby.activity.MainActivity;
import com.quarirex.vbaby.entity.MsgInfoDetail;
import com.quarirex.vbaby.entity.UserBean;
import com.quarirex.vbaby.entity.WearnSetsInfo;
import com.quarirex.vbaby.networkmanager.HttpResultParser;
import com.quarirex.vbaby.networkmanager.NetResult;
import com.quarirex.vbaby.networkmanager.NetWorkManager;
import com.quarirex.vbaby.service.DataCenterService;
import com.quarirex.vbaby.utils.Constant;
import com.quarirex.vbaby.utils.MsgUtil;
import com.torteren.datacenter.msgdistribute.MsgInfo;
import com.torteren.datacenter.utils.DataCenterLog;

/**
 * 获取到消息中心的消息,将非手表回话的消息提示用户
 *
 */
public class ReceiveMsgCenterListener extends BaseReceiveMsgListener {

	public ReceiveMsgCenterListener(DataCenterService service) {
		super(service, Constant.TYPE_MSG_CENTER);
	}

	@Override
	public void receive(MsgInfo msg) {
		DataCenterLog.i(TAG, "**********************msg center start***********************");
		if(msg != null && context != null && context.ack != null){
			// Final because the network callback below reads it after receive has returned.
			final MsgInfoDetail detail = new MsgInfoDetail();
			HttpResultParser.paserMsgInfoDetail(detail, msg.content);
			// Sent before any category lookup, so listeners learn of the message even if the
			// notification never appears.
			context.sendBroadcast(new Intent("LvMeng_action_has_new_msg").setPackage(context.getPackageName()));
			if(MsgUtil.categoryInfo==null){
				NetWorkManager.getInstance().queryWearningCatagory(UserBean.getInstance().sn, new NetResult() {
					
					@Override
					public void onResult(int taskId, int errorNO, byte[] data) {
						// With no response data no notification is posted, although the broadcast
						// above has already gone out.
						if(data != null){
							WearnSetsInfo mgSetInfo = HttpResultParser.paserWearningCategory(new String(data));
							Log.d("taxi", "datacenterService里的类型分类为："+mgSetInfo.data);
							sendNitification(Constant.TYPE_MSG_CENTER, MsgUtil.getMsgCategoryName(detail.msgType, mgSetInfo), detail.msgContent, MainActivity.class);
						}
						
					}
				});
			}else{
				sendNitification(Constant.TYPE_MSG_CENTER, MsgUtil.getMsgCategoryName(detail.msgType,MsgUtil.categoryInfo), detail.msgContent, MainActivity.class);
			}
		}
	}
	

}
