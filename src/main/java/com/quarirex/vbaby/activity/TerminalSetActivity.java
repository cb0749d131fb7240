/*
 * Settings hub for the current device. Most rows open a dedicated settings screen, while the
 * pick-up switch and the sync button act here and only for admins. On creation it requests the
 * device version and the device setup flags by serial number. The version reply decides whether
 * the version row opens the upgrade notes, and the setup reply sets the switch icon. rwatchstatus
 * is shared by the loader, by the click handler that flips it before saving, and by the save
 * callback that restores it on failure.
 */
package com.quarirex.vbaby.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarirex.vbaby.BaseActivity;
import com.quarirex.vbaby.entity.DeviceVersionBean;
import com.quarirex.vbaby.networkmanager.HttpResultParser;
import com.quarirex.vbaby.networkmanager.NetResult;
import com.quarirex.vbaby.networkmanager.NetWorkManager;
import com.quarirex.vbaby.utils.Command;
import com.quarirex.vbaby.utils.CommonHelper;
import com.quarirex.vbaby.utils.SPUtils;
import com.quarirex.vbaby.utils.ToastUtils;
import com.torteren.datacenter.aidl.HttpParam;
import com.txtws.lvmeng.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 终端设置界面
 * 
 */
public class TerminalSetActivity extends BaseActivity implements OnClickListener {
	private TextView tvTerminalVer;
	private ImageView ivTerminalVerHasNew;
	private boolean isAdmin = false;
	/**
	 * Set by showDeviceVersion; decides whether the version row opens the notes or shows a toast.
	 */
	private boolean hasNewTerminalVer=false;
	private ImageView ivPickDeviceSwitch;

	/**
	 * Device setup flags, which stay 1 until getDSIBySN fills them. Only rwatchstatus drives the
	 * UI here: 1 shows the close icon and 0 shows the open icon.
	 */
	int gsensorstatus = 1;
	int rwatchstatus = 1;//接送设备开关
	int listenstatus = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terminal_set);
		initTitleBar();
		isAdmin = SPUtils.getBooleanValue(this, "isAdmin", false);
		// Non-admins see a hint. Their taps still reach onClick, which checks isAdmin for each
		// editing action.
		if(!isAdmin){
			fView(R.id.unadmin_hint_tv).setVisibility(View.VISIBLE);
		}
		tvTerminalVer = fView(R.id.terminal_version_tv);
		ivTerminalVerHasNew = fView(R.id.terminal_ver_hasnew_iv);
		fView(R.id.family_num_rl).setOnClickListener(this);
		fView(R.id.device_friends_rl).setOnClickListener(this);
		fView(R.id.hid_time_rl).setOnClickListener(this);
		fView(R.id.white_list_rl).setOnClickListener(this);
		fView(R.id.listen_set_rl).setOnClickListener(this);
		fView(R.id.remind_set_rl).setOnClickListener(this);
		fView(R.id.power_model_set_rl).setOnClickListener(this);
		fView(R.id.terminal_version_rl).setOnClickListener(this);
		fView(R.id.sync_data_to_terminal_btn).setOnClickListener(this);
		fView(R.id.query_phone_flow_rl).setOnClickListener(this);
		
		ivPickDeviceSwitch = fView(R.id.pick_device_switch_iv);
		ivPickDeviceSwitch.setOnClickListener(this);
		
		// Both loads start here, and each callback updates only its own views.
		queryDeviceVersion();
		getDSIBySN();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.family_num_rl:// 亲情号码
			startActivity(new Intent(this, FamilyNumActivity.class));
			break;
		case R.id.hid_time_rl:// 隐身时间
			startActivity(new Intent(this, StealthTimeSetActivity.class));
			break;
		case R.id.listen_set_rl:// 监听设置
			startActivity(new Intent(this, ListenSetActivity.class));
			break;
		case R.id.remind_set_rl:// 提醒设置
			startActivity(new Intent(this, RemindSetActivity.class));
			break;
		case R.id.power_model_set_rl:// 省电模式
			startActivity(new Intent(this, PowerSavingModelActivity.class));
			break;
		case R.id.pick_device_switch_iv:// 接送设备开关
			if(isAdmin){
				// Flips the value before saving; for example, 1 becomes 0, and the save callback
				// restores 1 if the server refuses.
				rwatchstatus = (rwatchstatus==0)?1:0;
				saveOrUpdateDeviceSetup(ivPickDeviceSwitch, "rwatchstatus",rwatchstatus);
			}else{
				ToastUtils.showLong(TerminalSetActivity.this, R.string.non_admin_cannot_edit);
			}
			break;
		case R.id.query_phone_flow_rl:// 手机话费流量
			startActivity(new Intent(this, QueryTelepPhoneActivity.class));
			break;
		case R.id.terminal_version_rl:// 终端版本
			if(hasNewTerminalVer){//有可用新版本
				// The upgrade text comes from the tag set by showDeviceVersion. An empty tag makes
				// the tap do nothing.
				String content = (String) ivTerminalVerHasNew.getTag();
				if(!TextUtils.isEmpty(content)){
					Intent intent = new Intent(this, TerminalVersionActivity.class);
					intent.putExtra("content", content);
					startActivity(intent);
				}
			}else{
				ToastUtils.showLong(TerminalSetActivity.this, R.string.device_ver_not_upgrade);
			}
			break;
		case R.id.sync_data_to_terminal_btn://同步信息到终端
			if(isAdmin){
				sychroToDevice();
			}else{
				ToastUtils.showLong(TerminalSetActivity.this, R.string.non_admin_cannot_edit);
			}
			break;

		default:
			break;
		}
	}
	
	private void queryDeviceVersion() {
		NetWorkManager.getInstance().queryDeviceVersionVO(mAck.sn, 
				new NetResult() {
					@Override
					public void onResult(int callingId, int reNet, byte[] data) {
						if (data != null) {
							try {
								JSONObject jo = new JSONObject(new String(data));
								if (jo != null) {
									String retCode = jo.getString("retCode");
									if ("0".equals(retCode)) {
										String strData = jo.getString("data");
										DeviceVersionBean deviceVersionBean = HttpResultParser.parseDeviceVersionInfo(strData);
										if(deviceVersionBean!=null){
											showDeviceVersion(deviceVersionBean);
										}
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
	}

	private void showDeviceVersion(DeviceVersionBean bean) {
		// Only a strictly higher newVersion counts as an upgrade. An equal or lower value shows
		// the current description.
		if (bean.newVersion > bean.version) {
			tvTerminalVer.setText(R.string.find_new_verson);
			ivTerminalVerHasNew.setVisibility(View.VISIBLE);
			// Stores the upgrade notes on the badge view for the version row's click handler.
			ivTerminalVerHasNew.setTag(bean.upgradeContent);
			hasNewTerminalVer = true;
		} else {
			tvTerminalVer.setText(bean.description);
			ivTerminalVerHasNew.setVisibility(View.INVISIBLE);
			hasNewTerminalVer = false;
		}
	}
	
	private void sychroToDevice(){
		// The callback closes this progress first, before looking at the reply.
		CommonHelper.showProgress(this, R.string.submitting_data);
		NetWorkManager.getInstance().synchroToDevice(mAck.userId, mAck.sn, new NetResult() {
			@Override
			public void onResult(int callingId, int reNet, byte[] data) {
				CommonHelper.closeProgress();
				if (data != null) {
					try {
						JSONObject jo = new JSONObject(new String(data));
						if (jo != null) {
							String retCode = jo.getString("retCode");
							String message = jo.getString("message");
							// Success is silent, and a non-zero retCode shows the server message
							// as it is.
							if (!"0".equals(retCode)) {
								ToastUtils.showLong(TerminalSetActivity.this, message);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						ToastUtils.showLong(TerminalSetActivity.this, R.string.request_error);
					}
				}else{
					ToastUtils.showLong(TerminalSetActivity.this, R.string.request_error);
				}
			}
		});
	}


	private void getDSIBySN() {
		NetWorkManager.getInstance().getDSIBySN(mAck.sn, new NetResult() {
					@Override
					public void onResult(int callingId, int reNet, byte[] bytes) {
						if (bytes != null) {
							try {
								JSONObject jo = new JSONObject(new String(bytes));
								String retCode = jo.getString("retCode");
								// Keys missing inside data fall back to 1 through optInt. Any
								// other failure is caught and leaves the current values.
								if("0".equals(retCode)){
									JSONObject obj = jo.getJSONObject("data");
									gsensorstatus = obj.optInt("gsensorstatus", 1);
									rwatchstatus = obj.optInt("rwatchstatus", 1);
									listenstatus = obj.optInt("listenstatus", 1);
									if(rwatchstatus ==1){
										ivPickDeviceSwitch.setImageResource(R.drawable.ic_stealth_time_close);
									}else{
										ivPickDeviceSwitch.setImageResource(R.drawable.ic_stealth_time_open);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
	}
	
	/**
	 * key names the flag sent. The only caller passes "rwatchstatus", and the rollback always
	 * writes rwatchstatus whatever the key.
	 */
	private void saveOrUpdateDeviceSetup(final ImageView iv,String key,final int switchValue){
		List<HttpParam> params = new ArrayList<HttpParam>();
		params.add(new HttpParam("userid", String.valueOf(mAck.userId)));
		params.add(new HttpParam("sn", mAck.sn));
		params.add(new HttpParam(key, String.valueOf(switchValue)));
		// Announces the pick-watch echo command by broadcast before the save request goes out.
		sendBroadcast(new Intent("LvMeng_trigger_instruct_issued").putExtra("command",
				Command.COMMAND_WATCH_PICK_WATCH.getEchoCommand()));
		NetWorkManager.getInstance().saveOrUpdateDeviceSetup(params, new NetResult() {
					@Override
					public void onResult(int callingId, int reNet, byte[] data) {
						if (data != null) {
							try {
								JSONObject jo = new JSONObject(new String(data));
								String retCode = jo.getString("retCode");
								String message = jo.getString("message");
								if ("0".equals(retCode)) {
									// The icon changes only after success. 1 maps to the close
									// icon and 0 to the open icon, matching the loader.
									if(switchValue ==1){
										iv.setImageResource(R.drawable.ic_stealth_time_close);
									}else{
										iv.setImageResource(R.drawable.ic_stealth_time_open);
									}
								}else{
									ToastUtils.showLong(TerminalSetActivity.this, message);
									// switchValue is the new value, so its opposite is the value
									// before the tap.
									rwatchstatus = (switchValue == 0) ? 1 : 0;// 恢复原状态
									CommonHelper.closeProgress();
								}
							} catch (Exception e) {
								e.printStackTrace();
								rwatchstatus = (switchValue == 0) ? 1 : 0;// 恢复原状态
								CommonHelper.closeProgress();
							}
						}else{
							// No reply body also restores the previous value, but shows no toast.
							rwatchstatus = (switchValue == 0) ? 1 : 0;// 恢复原状态
							CommonHelper.closeProgress();
						}
					}
				});
	}

	@Override
	protected void onDestroy() {
		// Closes any progress still shown before the activity goes away.
		CommonHelper.closeProgress();
		super.onDestroy();
	}

	private void initTitleBar() {
		((TextView) findViewById(R.id.title_tv)).setText(R.string.terminal_set);
		findViewById(R.id.left_back_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}
	
}
