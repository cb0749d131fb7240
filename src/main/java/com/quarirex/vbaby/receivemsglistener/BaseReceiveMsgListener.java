/*
 * Base for the push-message listeners. It keeps the owning service and passes each listener's
 * message type up to the superclass. It also posts a system notification for subclasses. The
 * notification opens the requested activity, or the login activity when the stored auto-login flag
 * is false. The message type serves as both the notification id and the PendingIntent request
 * code, so a newer notification of one type replaces the older one.
 */
package com.quarirex.vbaby.receivemsglistener;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.quarirex.vbaby.activity.LoginActivity;
import com.quarirex.vbaby.service.DataCenterService;
import com.quarirex.vbaby.utils.ConfigurationData;
import com.quarirex.vbaby.utils.Constant;
import com.torteren.datacenter.msgdistribute.ReceiveMessageListener;
import com.txtws.lvmeng.R;

/**
 * 接受到新消息时的基类
 *
 */
public abstract class BaseReceiveMsgListener extends ReceiveMessageListener {
	public static final String TAG = "BaseReceiveMsgListener";
	
	/**
	 * Subclasses read this service and null-check it before use; sendNitification does nothing
	 * while it is null.
	 */
	public DataCenterService context = null;

	public BaseReceiveMsgListener(DataCenterService service, int msgtype) {
		super(msgtype);
		this.context = service;
	}
	
	/** 发送通知
	 * @param what 通知的id,同时为消息类型
	 * @param title 通知的标题
	 * @param message 通知的内容
	 * @param cls 要启动的activity
	 */
	public void sendNitification(int what, String title, String message, Class<?> cls){
		if(context != null){

			// The preference defaults to false, so until it has been written every notification
			// opens the login activity.
			boolean flag = ConfigurationData.readSpDataBoolean(context, "if_aouto_login", false);
			Log.i(TAG, "sendNitification()========>"+flag);
			if(!flag){
				cls = LoginActivity.class;
			}
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
			.setSmallIcon(R.drawable.ic_logo)
			.setContentTitle(title)
			.setContentText(message);
			mBuilder.setTicker(message);
			mBuilder.setNumber(1);
	        
	        //设置声音 
	        Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.sina); 
	        mBuilder.setSound(uri);
	        
	        // 点击通知后消失
			mBuilder.setAutoCancel(true);
			// Creates an Intent for the Activity
			Intent resultIntent = new Intent(context, cls);
			// Only message-center notifications carry this extra, so the opened activity can tell
			// them apart from other types.
			if(Constant.TYPE_MSG_CENTER == what){
				resultIntent.putExtra("to_msg_center", true);
			}

			// Using the type as request code with FLAG_UPDATE_CURRENT reuses one PendingIntent per
			// type and replaces its extras with the newest intent's.
			PendingIntent resultPendingIntent =
			        PendingIntent.getActivity(context, what, resultIntent,
			            PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(resultPendingIntent);
			NotificationManager mNotificationManager =
			    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Reusing the type as id replaces any notification of the same type that is still
			// showing.
			mNotificationManager.notify(what, mBuilder.getNotification());
		}
	}


}
