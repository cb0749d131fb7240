/*
 * Lets the user ask the server to repair a device's network or restart it, then waits and checks
 * whether the device came back online. A button press sends a command carrying the user id, sn,
 * service type and phone number. A "0" retCode moves the screen into the repairing state and
 * starts a once-per-second countdown on the handler. When the countdown reaches zero the device's
 * online state is queried, and the screen switches to success or failure. curStatus decides what
 * the main button does, and success and fail broadcasts, which are sent on leaving the screen and
 * also caught by this activity's own receiver, keep the state in step.
 */
package com.quarirex.vbaby.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarirex.vbaby.BaseActivity;
import com.quarirex.vbaby.entity.CurDeviceInfo;
import com.quarirex.vbaby.networkmanager.NetResult;
import com.quarirex.vbaby.networkmanager.NetWorkManager;
import com.quarirex.vbaby.utils.CommonHelper;
import com.quarirex.vbaby.utils.ToastUtils;
import com.torteren.datacenter.aidl.HttpParam;
import com.txtws.lvmeng.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络修复界面
 */
public class InternetRepairActivity extends BaseActivity implements View.OnClickListener{
	private static final int STATUS_INIT = 0;// 初始化
	private static final int STATUS_SUCC = 1;// 设备在线
	private static final int STATUS_FAIL = 2;// 设备离线
	private static final int STATUS_IMG = 3;//修复中
	/**
	 * Countdown length in seconds, and also the value interval is reset to.
	 */
	private static final int COUND_DOWN_TIME = 120;//倒计时时间

	private int curStatus = STATUS_INIT;
	private TextView mTvRepair;
	private ImageView mIvRepair;
	private Button mBtnRepair;
	private Button mBtnRestart;
	private View mVRepairFail;
	
	/**
	 * Seconds left in the current countdown; it is reset to COUND_DOWN_TIME whenever the countdown
	 * is stopped or ends, so the next repair starts from the full count.
	 */
	int interval = COUND_DOWN_TIME;
	
	private Handler handler = new Handler();
	private static final String COMMAND_REPAIR_NETWORK = "watch_repair_network";
	private static final String COMMAND_RESTART = "watch_restart";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_internet_repair);
		initTitleBar();
		
		mIvRepair = (ImageView) fView(R.id.iv_internet_repair);
		mTvRepair = (TextView) fView(R.id.tv_internet_repair);
		mBtnRepair = (Button) fView(R.id.btn_internet_repair);
		mVRepairFail = fView(R.id.repair_fail_layout);// 重启提示
		mBtnRestart = (Button) fView(R.id.restart_device_btn);// 重新启动
		mBtnRepair.setOnClickListener(this);
		mBtnRestart.setOnClickListener(this);
		needShowDeviceRepairPopup = false;
		// The receiver is registered here and unregistered in onDestroy; the two calls must stay
		// paired.
		initReceiver();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
			case R.id.restart_device_btn:
				
				// Restart uses service type 16, while network repair uses 15.
				repairHandler(16,COMMAND_RESTART);// 重启
				break;
				
			case R.id.btn_internet_repair:
				
				// The main button changes meaning with curStatus: init and fail resend the repair,
				// success closes the screen, and repairing cancels.
				switch (curStatus) {
				// 根据当前的状态进行相应的操作
				case STATUS_INIT:
					// 修复网络
					repairHandler(15,COMMAND_REPAIR_NETWORK);
					break;
					
				case STATUS_SUCC:
					// 修复成功
					finish();
					sendBroadcast(new Intent("LvMeng_action_device_repair_succ"));
					break;
					
				case STATUS_FAIL:
					
					// 修复失败
					repairHandler(15,COMMAND_REPAIR_NETWORK);
					break;
					
				case STATUS_IMG:
					
					// 取消修复
					curStatus = STATUS_FAIL;
					finish();
					sendBroadcast(new Intent("LvMeng_action_device_repair_fail"));
					
					break;
				}
				
				break;
	
			default:
				break;
		}
	}
	
	
	
	/**
	 * Shows progress and disables the button matching the command while the request is in flight;
	 * the callback re-enables that same button whatever the outcome.
	 */
	private void repairHandler(int servicetype,final String command) {
		CommonHelper.showProgress(this, getString(R.string.try_repairing));
	
		List<HttpParam> list = new ArrayList<HttpParam>();
		list.add(new HttpParam("userid",String.valueOf(mAck.userId)));
		list.add(new HttpParam("sn",mAck.sn));
		list.add(new HttpParam("serviceType",String.valueOf(servicetype)));
		list.add(new HttpParam("devicetype","2"));
		if(COMMAND_REPAIR_NETWORK.equals(command))
		{
			mBtnRepair.setEnabled(false);
		}
		else if(COMMAND_RESTART.equals(command))
		{
			mBtnRestart.setEnabled(false);
		}
		String phone = CurDeviceInfo.getInstance().getPhoneNum();
		list.add(new HttpParam("content",phone));
		
		list.add(new HttpParam("command",command));// 修复网络
		
		NetWorkManager.getInstance().repairDevice(list, new NetResult() {
			
			@Override
			public void onResult(int callingId, int reNet, byte[] data) {
				// The progress dialog is closed first, on every result path.
				CommonHelper.closeProgress();
				if(data != null)
				{
					try {
						JSONObject json = new JSONObject(new String(data));
						String retcode = json.getString("retCode");
						// Only retCode "0" counts as sent; a reply without retCode makes getString
						// throw, which takes the same fail-toast path.
						if("0".equals(retcode))
						{
							ToastUtils.showLong(InternetRepairActivity.this, R.string.instruction_has_been_issued);//命令已下发
							// Both repair and restart enter the repairing state and start the
							// countdown once the command is accepted.
							startRepair();
						}
						else
						{
							ToastUtils.showLong(InternetRepairActivity.this, R.string.request_send_fail);//请求发送失败
						}
					} catch (JSONException e) {
						e.printStackTrace();
						ToastUtils.showLong(InternetRepairActivity.this, R.string.request_send_fail);//请求发送失败
					}
				}
				else
				{
					ToastUtils.showLong(InternetRepairActivity.this, R.string.request_send_fail);//请求发送失败
				}
				if(COMMAND_REPAIR_NETWORK.equals(command))
				{
					mBtnRepair.setEnabled(true);
				}
				else if(COMMAND_RESTART.equals(command))
				{
					mBtnRestart.setEnabled(true);
				}
			}
		});
		
	}



	/**
	 * The countdown is not stopped here; the receiver path stops it beforehand, and on the query
	 * path it has already ended.
	 */
	private void repairSucc() {
		curStatus = STATUS_SUCC;
		mIvRepair.setImageResource(R.drawable.icon_repair_succ);
		mTvRepair.setText(R.string.repair_succ);
		mBtnRepair.setText(R.string.confirm);
		mVRepairFail.setVisibility(View.GONE);// 重启提示
	}
	
	private void repairFail() {
		// Stopping the countdown first means a fail broadcast that arrives mid-countdown also
		// halts the timer and resets interval.
		removeCoundDownCallback();
		curStatus = STATUS_FAIL;
		mIvRepair.setImageResource(R.drawable.icon_repair_fail);
		mTvRepair.setText(R.string.repair_fail);
		mBtnRepair.setText(R.string.try_again);
		mVRepairFail.setVisibility(View.VISIBLE);// 重启提示
	}
	
	private void startRepair() {
		curStatus = STATUS_IMG;
		mIvRepair.setImageResource(R.drawable.internet_repair);
		mTvRepair.setText(R.string.repair_ing);
		mBtnRepair.setText(R.string.cancel);
		mVRepairFail.setVisibility(View.GONE);// 重启提示
		
		// post runs the first tick right away: it decrements 120 to 119 and shows that count,
		// replacing the plain text set above, and each later tick is 1000 ms apart.
		handler.post(coundDownRunnable);
	}
	
	/**
	 * 查询设备是否在线
	 * 
	 * @param sn
	 */
	private void queryDeviceOnlineState(String sn) {
		// Failure is shown for null data, a parse error, any retCode other than "0", or isOnline
		// not equal to 1; optInt yields 0 when isOnline is absent, so a missing field counts as
		// offline.
		NetWorkManager.getInstance().queryDeviceQ(sn, new NetResult() {

			@Override
			public void onResult(int callingId, int reNet, byte[] data) {

				if (data != null) {
					try {
						JSONObject json = new JSONObject(new String(data));
						if (json != null) {
							String retCode = json.getString("retCode");

							if ("0".equals(retCode)) {
								json = json.getJSONObject("data");
								int isOnline = json.optInt("isOnline");
								if (isOnline == 1) {// 设备在线
									repairSucc();
								} else {// 设备离线
									repairFail();
								}

							} else {
								repairFail();
							}
						}

					} catch (JSONException e) {
						e.printStackTrace();
						repairFail();
					}
				} else {
					repairFail();
				}
			}

		});
	}
	
	/**
	 * 设备修复倒计时
	 */
	Runnable coundDownRunnable = new Runnable() {
		
		@Override
		public void run() {
			// Starting at 120, the 120th tick brings interval to 0 and posts once more, so the
			// 121st run, about 120 s after start, performs the query.
			if(interval > 0)
			{
				interval--;
				mTvRepair.setText(getString(R.string.repair_ing,interval));
				
				handler.postDelayed(this, 1000);
			}
			else
			{
				// 查询设备是否在线
				queryDeviceOnlineState(mAck.sn);
				// Resets the count so that a later retry counts down from the full time.
				interval = COUND_DOWN_TIME;
			}
		}
	};

	@Override
	protected void onPause()
	{
		super.onPause();
		// The progress dialog is closed on pause so it is not left showing over another screen.
		CommonHelper.closeProgress();
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Removing the pending tick keeps the countdown from touching views after destroy.
		removeCoundDownCallback();
		unRegistReceiver();
	}

	@Override
	public void onBackPressed()
	{
		// Leaving by back reports success if the repair succeeded; otherwise it marks the state
		// failed and reports failure, the same as the title-bar back button.
		super.onBackPressed();
		if (curStatus == STATUS_SUCC)
		{
			sendBroadcast(new Intent("LvMeng_action_device_repair_succ"));
		}
		else
		{
			curStatus = STATUS_FAIL;
			sendBroadcast(new Intent("LvMeng_action_device_repair_fail"));
		}
	}
	
	private RepairReceiver receiver = new RepairReceiver();
	
	private void initReceiver()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction("LvMeng_action_device_repair_fail");
		filter.addAction("LvMeng_action_device_repair_succ");
		// From API 33 the receiver is registered as not exported; older versions protect the
		// registration with a permission named after the package, so only senders holding that
		// permission can deliver to it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(receiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
	}
	private void unRegistReceiver()
	{
		unregisterReceiver(receiver);
	}
	private void removeCoundDownCallback()
	{
		interval = COUND_DOWN_TIME;
		handler.removeCallbacks(coundDownRunnable);
	}
	
	class RepairReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if("LvMeng_action_device_repair_fail".equals(action))
			{
				// A fail broadcast is applied only while repairing; in the other states it is
				// ignored.
				if (curStatus == STATUS_IMG)
				{
					repairFail();
				}
			}
			else if("LvMeng_action_device_repair_succ".equals(action))
			{
				// A success broadcast is always applied, and any running countdown is stopped
				// first.
				removeCoundDownCallback();
				repairSucc();
			}
		}
		
	}


	private void initTitleBar()
	{
		((TextView) findViewById(R.id.title_tv))
				.setText(R.string.device_repair);
		findViewById(R.id.left_back_btn).setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Closes the screen and reports the outcome in the same way as
						// onBackPressed.
						InternetRepairActivity.this.finish();
						if (curStatus == STATUS_SUCC)
						{
							sendBroadcast(new Intent("LvMeng_action_device_repair_succ"));
						}
						else
						{
							curStatus = STATUS_FAIL;
							sendBroadcast(new Intent("LvMeng_action_device_repair_fail"));
						}
					}
				});
	}
}
