/*
 * Handles talk-back messages. It parses the JSON envelope and turns its "content" string into
 * ChatBean entries for the current user and device. Only when the first entry's command is
 * "watch_leave_start" does it store the list, report the entries' service ids to the server,
 * broadcast the list inside the app package and post a notification. Any exception during parsing
 * or handling is caught and printed, so a malformed message is dropped without further effect.
 */
package com.quarirex.vbaby.receivemsglistener;

import android.content.Intent;
import android.util.Log;

import com.quarirex.vbaby.activity.ChatActivity;
import com.quarirex.vbaby.database.TalkBackDBOper;
import com.quarirex.vbaby.entity.ChatBean;
import com.quarirex.vbaby.entity.UserBean;
import com.quarirex.vbaby.networkmanager.HttpResultParser;
import com.quarirex.vbaby.networkmanager.NetResult;
import com.quarirex.vbaby.networkmanager.NetWorkManager;
import com.quarirex.vbaby.service.DataCenterService;
import com.quarirex.vbaby.utils.Constant;
import com.torteren.datacenter.msgdistribute.MsgInfo;
import com.torteren.datacenter.utils.DataCenterLog;
import com.txtws.lvmeng.R;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取到老家对讲的消息
 *
 */
public class ReceiveChatMsgListener extends BaseReceiveMsgListener{
	public ReceiveChatMsgListener(DataCenterService service) {
		super(service, Constant.TYPE_TALK_BACK);
	}

	@Override
	public void receive(MsgInfo msg) {
		DataCenterLog.i(TAG, "**********************talkback start***********************");
		// Without context.ack the message is ignored entirely, including the closing log line.
		if(msg != null && context != null && context.ack != null){
			DataCenterLog.i(TAG, "msg:"+msg.content);
			
			//解析消息
			JSONObject jo = null;
			try {
				jo = new JSONObject(msg.content);
				if(jo != null){
					List<ChatBean> list = HttpResultParser.parseTalkBack(jo.getString("content"), UserBean.getInstance().userId, UserBean.getInstance().sn);
					// Only the first entry's command is checked; a null or empty list skips
					// storage, the server update and the notification.
					if(list != null && list.size() >0 && "watch_leave_start".equals(list.get(0).getCommand())){
						//存数据库
						TalkBackDBOper.getInstance(context).insertList(UserBean.getInstance().userId, UserBean.getInstance().sn, list);
						//修改状态
						StringBuilder sb = new StringBuilder();
						// Builds a comma-separated id list: service ids 12, 15 and 20 give
						// "12,15,20", because the first id is appended without a leading comma.
						for(int i=0; i<list.size(); i++){
							ChatBean bean = list.get(i);
							if(i == 0){
								sb.append(bean.getServiceId());
							}else{
								sb.append(",").append(bean.getServiceId());
							}
						}
						updateChatInfo(sb.toString());
						// The whole parsed list travels in the broadcast as one Serializable
						// extra.
						context.sendBroadcast(new Intent("LvMeng_action_talk_back").setPackage(context.getPackageName()).putExtra("name_talk_back", (Serializable) list));
						//发通知
						sendNitification(Constant.TYPE_TALK_BACK, context.getString(R.string.voice_msg), context.getString(R.string.you_have_new_voice_msg), ChatActivity.class);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			DataCenterLog.i(TAG, "**********************end***********************");
		}
	}
	
	/**
	 * Reports the given ids to the server asynchronously; the reply is only logged and never
	 * changes local state.
	 */
	private void updateChatInfo(String ids){
		NetWorkManager.getInstance().updateChatInfo(ids, new NetResult() {
			
			@Override
			public void onResult(int taskId, int errorNO, byte[] data) {
				try {
					if(data != null){
						// Decodes with the platform default charset; a missing retCode or message
						// key throws JSONException, which is caught below.
						String res = new String(data);
						JSONObject jo = new JSONObject(res);
						if(jo != null){
							final String retCode = jo.getString("retCode");
							final String message = jo.getString("message");
							// Only the string "0" counts as success; any other code logs the
							// server's message.
							if("0".equals(retCode)){
								Log.i(TAG, "修改成功");
							}else{
								Log.i(TAG, message);
							}
							
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		});
	}

	
}
