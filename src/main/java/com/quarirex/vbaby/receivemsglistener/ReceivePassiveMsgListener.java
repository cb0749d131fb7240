/*
 * Handles pass-through messages. It reads "command" from the JSON and "retCode" and "sn" from its
 * nested "details" object. It then routes by command to one in-package broadcast. Repair outcomes
 * are broadcast 5 seconds later. Echo commands get a result broadcast carrying retCode. Any other
 * command is forwarded raw as a TYPE_PASSIVE_MSG push.
 */
package com.quarirex.vbaby.receivemsglistener;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.quarirex.vbaby.service.DataCenterService;
import com.quarirex.vbaby.utils.Command;
import com.quarirex.vbaby.utils.Constant;
import com.torteren.datacenter.msgdistribute.MsgInfo;
import com.torteren.datacenter.utils.DataCenterLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 监听透传消息
 *
 */
public class ReceivePassiveMsgListener extends BaseReceiveMsgListener {

	public ReceivePassiveMsgListener(DataCenterService service) {
		super(service, Constant.TYPE_PASSIVE_MSG);
	}

	@Override
	public void receive(MsgInfo msg) {
		DataCenterLog.i(TAG, "**********************msg start***********************");
		if(null == context){
			DataCenterLog.i(TAG, "service == null");
		}else{
			DataCenterLog.i(TAG, "msg:"+msg.content);
			String command = null;
			// Defaults survive a failed parse: retCode stays -1 and sn stays null.
			int retCode = -1;
			String sn = null;
			try {
				JSONObject jo = new JSONObject(msg.content);
				command = jo.optString("command");
				
				// A missing "details" yields "", which makes the next constructor throw; command
				// is already set, so routing still proceeds with the defaults.
				String details = jo.optString("details");
				JSONObject detailsJo = new JSONObject(details);
				if(detailsJo != null){
					retCode = detailsJo.optInt("retCode", -1);
					sn = detailsJo.optString("sn");
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			if("watch_record_end".equals(command)){
				//录音结束
				context.sendBroadcast(new Intent("LvMeng_action_sound_record").setPackage(context.getPackageName()));
			}
			//如果是设备不在线,发广播
			else if("watch_offline".equals(command)){
				//设备修复失败
				final Intent repairFailIntent = new Intent("LvMeng_action_device_repair_fail").setPackage(context.getPackageName()).putExtra("sn", sn);
				// new Handler() binds to the calling thread's Looper, so this branch needs one on
				// that thread; the broadcast fires 5000 ms later.
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						context.sendBroadcast(repairFailIntent);
					}
				}, 5000);
			}else if("watch_repair_network".equals(command)){
				//设备修复成功
				final Intent repairSuccIntent = new Intent("LvMeng_action_device_repair_succ").setPackage(context.getPackageName()).putExtra("sn", sn);
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						context.sendBroadcast(repairSuccIntent);
					}
				}, 5000);
			}else if("app_checkFlow".equals(command)){
				// This command is only logged; it produces no broadcast.
				Log.d("taxi", "收到消息");
			}
			// 需要发送命令且需要获取到某个消息的指令的结果
			else if (Command.containsEchoCommand(command)) {
				Intent result = new Intent("LvMeng_receive_instruct_result");
				result.setPackage(context.getPackageName());
				result.putExtra("command", command);
				result.putExtra("retCode", retCode);
				context.sendBroadcast(result);
			}
			else{
				//将消息发送给MainActivity
				Intent pushMsg = new Intent("LvMeng_action_push_msg");
				pushMsg.setPackage(context.getPackageName());
				// Fallback: anything unmatched reaches the push-message receivers with its raw
				// content.
				pushMsg.putExtra("type", Constant.TYPE_PASSIVE_MSG);
				pushMsg.putExtra("content", msg.content);
				context.sendBroadcast(pushMsg);
			}
		}
	}
}
