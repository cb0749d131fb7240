package com.quarirex.vbaby.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;

import com.baidu.mapapi.model.LatLng;
import com.quarirex.vbaby.BaseActivity;
import com.quarirex.vbaby.entity.CurDeviceInfo;
import com.quarirex.vbaby.entity.DeviceInfoBean;
import com.quarirex.vbaby.entity.DrivingTrackPointsAck;
import com.quarirex.vbaby.entity.GpsPointInfo;
import com.quarirex.vbaby.entity.UserBean;
import com.quarirex.vbaby.entity.WishTreeBean;
import com.quarirex.vbaby.fragment.HomePageFragment;
import com.quarirex.vbaby.fragment.MessageFragment;
import com.quarirex.vbaby.fragment.SettingsFragment;
import com.quarirex.vbaby.networkmanager.HttpResultParser;
import com.quarirex.vbaby.networkmanager.NetResult;
import com.quarirex.vbaby.networkmanager.NetWorkManager;
import com.quarirex.vbaby.pushmsg.PushMessageManager;
import com.quarirex.vbaby.pushmsg.PushViewEventListener;
import com.quarirex.vbaby.pushmsg.PushViewType;
import com.quarirex.vbaby.utils.CommandCountdown;
import com.quarirex.vbaby.utils.CommonHelper;
import com.quarirex.vbaby.utils.ConfigurationData;
import com.quarirex.vbaby.utils.Constant;
import com.quarirex.vbaby.utils.SPUtils;
import com.quarirex.vbaby.utils.ToastUtils;
import com.quarirex.vbaby.utils.UserTempData;
import com.google.gson.Gson;
import com.torteren.datacenter.aidl.HttpParam;
import com.txtws.lvmeng.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主界面：首页、消息、设置三个tab
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener {

	/** 首页手表位置的刷新间隔 */
	private static final int LOCATION_REFRESH_TIME = 15 * 1000;

	public UserBean mAck;
	/** 手表是否在线 */
	public boolean mIsOnline = true;

	private HomePageFragment mHomeFragment;
	private MessageFragment mMessageFragment;
	private SettingsFragment mSettingsFragment;
	private Fragment mCurFragment;

	private Handler mHandler = new Handler();
	private MainReceiver receiver = new MainReceiver();
	/** 推送只在主界面可见时显示 */
	private MainReceiver pushReceiver = new MainReceiver();
	private InstructReceiver instructReceiver = new InstructReceiver();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mAck = UserBean.getInstance();
		findViewById(R.id.tab_home_btn).setOnClickListener(this);
		findViewById(R.id.tab_msg_btn).setOnClickListener(this);
		findViewById(R.id.tab_settings_btn).setOnClickListener(this);

		mHomeFragment = new HomePageFragment();
		mMessageFragment = new MessageFragment();
		mSettingsFragment = new SettingsFragment();
		// All three tabs are added once and afterwards only hidden or shown, so their views and
		// state survive tab switches; mCurFragment must always name the visible one.
		getSupportFragmentManager().beginTransaction()
				.add(R.id.main_content, mHomeFragment)
				.add(R.id.main_content, mMessageFragment)
				.add(R.id.main_content, mSettingsFragment)
				.hide(mMessageFragment).hide(mSettingsFragment).commit();
		mCurFragment = mHomeFragment;
		// 从告警通知进来, 显示消息中心
		if (getIntent().getBooleanExtra(Constant.KEY_TO_MSG_CENTER, false)) {
			// Runs after mCurFragment is set, because showFragment hides whatever mCurFragment
			// points to.
			showFragment(mMessageFragment);
		}

		// From API 33 a runtime-registered receiver must declare whether it is exported; below
		// that, the app-specific permission limits which senders can reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, new IntentFilter("LvMeng_action_finish_all_activity"), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, new IntentFilter("LvMeng_action_finish_all_activity"), getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
		loadDeviceInfo();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(instructReceiver, new IntentFilter("LvMeng_trigger_instruct_issued"), Context.RECEIVER_NOT_EXPORTED);
			registerReceiver(pushReceiver, new IntentFilter("LvMeng_action_push_msg"), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(instructReceiver, new IntentFilter("LvMeng_trigger_instruct_issued"), getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
			registerReceiver(pushReceiver, new IntentFilter("LvMeng_action_push_msg"), getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with onResume, so instruct and push broadcasts are handled only while this screen
		// is in the foreground.
		unregisterReceiver(instructReceiver);
		unregisterReceiver(pushReceiver);
	}

	@Override
	protected void onDestroy() {
		// Closed before teardown because clickWishTree or InstructReceiver may have left a
		// progress dialog open.
		CommonHelper.closeProgress();
		super.onDestroy();
		// Drops any pending autoLocationRunnable and CommandCountdown so that none runs after
		// destroy.
		mHandler.removeCallbacksAndMessages(null);
		unregisterReceiver(receiver);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tab_home_btn:
			showFragment(mHomeFragment);
			break;
		case R.id.tab_msg_btn:
			showFragment(mMessageFragment);
			break;
		case R.id.tab_settings_btn:
			showFragment(mSettingsFragment);
			break;
		default:
			break;
		}
	}

	private void showFragment(Fragment fragment) {
		// Selecting the current tab again does nothing.
		if (fragment != mCurFragment) {
			getSupportFragmentManager().beginTransaction().hide(mCurFragment).show(fragment).commit();
			mCurFragment = fragment;
		}
	}

	/**
	 * 当前宝贝的资料(手表号码、头像、昵称)和自己是否为管理员
	 */
	private void loadDeviceInfo() {
		NetWorkManager.getInstance().loadDeviceInfo(mAck.sn, String.valueOf(mAck.userId), new NetResult() {
			@Override
			public void onResult(int callingId, int reNet, byte[] data) {
				if (data != null) {
					try {
						JSONObject jo = new JSONObject(new String(data));
						String retCode = jo.getString("retCode");
						if ("0".equals(retCode)) {
							DeviceInfoBean info = HttpResultParser.parseDeviceInfo(jo.getString("data"));
							// A failed request or parse leaves CurDeviceInfo and the settings tab
							// unchanged, with no message.
							if (info != null) {
								CurDeviceInfo.getInstance().initData(info);
								// Role 0 is the administrator; the result is stored under
								// "isAdmin" for other screens to read.
								SPUtils.setBooleanValue(MainActivity.this, "isAdmin", info.getRole() == 0);
								mSettingsFragment.setDeviceInfo();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * 心愿树：打开当前的许愿树；树已长成时去实现愿望，需要新建时去种树
	 */
	public void clickWishTree() {
		CommonHelper.showProgress(this, R.string.pulling_data);
		NetWorkManager.getInstance().getWishTree(mAck.sn, mAck.userId, 1, new NetResult() {
			@Override
			public void onResult(int callingId, int reNet, byte[] data) {
				CommonHelper.closeProgress();
				if (data != null) {
					try {
						JSONObject jo = new JSONObject(new String(data));
						String retCode = jo.getString("retCode");
						String message = jo.getString("message");
						if ("0".equals(retCode)) {
							JSONArray treeArr = jo.getJSONArray("data");
							WishTreeBean bean = null;
							// An empty data array means there is no current tree, which leads to
							// CreateWishTreeActivity.
							if (treeArr.length() > 0) {
								bean = new Gson().fromJson(treeArr.getString(0), WishTreeBean.class);
							}
							Intent intent;
							if (bean == null || bean.nextStep == WishTreeBean.CREATE_WISH_TREE) {
								intent = new Intent(MainActivity.this, CreateWishTreeActivity.class);
							} else if (bean.nextStep == WishTreeBean.REMIND_WISH || bean.nextStep == WishTreeBean.HANDLER_WISH) {
								intent = new Intent(MainActivity.this, RealizeWishTreeActivity.class);
								intent.putExtra("wishTreeBean", bean);
							} else {
								intent = new Intent(MainActivity.this, WishTreeActivity.class);
								intent.putExtra("wishTreeBean", bean);
								intent.setFlags(WishTreeActivity.FLAG_CURRENT);
							}
							startActivity(intent);
						} else {
							ToastUtils.showLong(MainActivity.this, message);
						}
					} catch (Exception e) {
						e.printStackTrace();
						ToastUtils.showLong(MainActivity.this, R.string.request_error);
					}
				} else {
					ToastUtils.showLong(MainActivity.this, R.string.request_error);
				}
			}
		});
	}

	/**
	 * 首页显示时自动定位手表：让手表定位一次，之后定时取手表最新的位置和在线状态
	 */
	public void startAutoLocationDevice() {
		// The watch is told to locate once, then the runnable fires now and every 15 s. Each call
		// posts another copy, so calls must be paired with stopAutoLocationDevice, which removes
		// all pending copies.
		pushDw();
		mHandler.post(autoLocationRunnable);
	}

	public void stopAutoLocationDevice() {
		mHandler.removeCallbacks(autoLocationRunnable);
	}

	private Runnable autoLocationRunnable = new Runnable() {
		@Override
		public void run() {
			getDeviceLocation();
			getDeviceOnlineStatus();
			// Rescheduled right after the requests are sent, not after their replies, so slow
			// replies from consecutive rounds can overlap.
			mHandler.postDelayed(this, LOCATION_REFRESH_TIME);
		}
	};

	private void pushDw() {
		List<HttpParam> params = new ArrayList<HttpParam>();
		params.add(new HttpParam("userid", String.valueOf(mAck.userId)));
		params.add(new HttpParam("sn", mAck.sn));
		params.add(new HttpParam("serviceType", String.valueOf(13)));
		params.add(new HttpParam("devicetype", String.valueOf(2)));
		params.add(new HttpParam("command", "watch_dw"));
		NetWorkManager.getInstance().locationDevice(params, new NetResult() {
			@Override
			public void onResult(int callingId, int reNet, byte[] data) {
			}
		});
	}

	private void getDeviceLocation() {
		NetWorkManager.getInstance().queryDriveTrack(mAck.sn, new NetResult() {
			@Override
			public void onResult(int callingId, int reNet, byte[] data) {
				if (data != null) {
					DrivingTrackPointsAck info = HttpResultParser.paserDrivingTrackPoint(new String(data));
					// Only the first point of the reply is shown as the current position; an empty
					// list leaves the map unchanged.
					if (info != null && info.resultCode == 0 && info.driveTrackPoints.size() > 0) {
						GpsPointInfo point = info.driveTrackPoints.get(0);
						mHomeFragment.setDevicePosition(new LatLng(point.lat, point.lng));
					}
				}
			}
		});
	}

	private void getDeviceOnlineStatus() {
		NetWorkManager.getInstance().queryDeviceQ(mAck.sn, new NetResult() {
			@Override
			public void onResult(int callingId, int reNet, byte[] data) {
				if (data != null) {
					try {
						JSONObject jo = new JSONObject(new String(data));
						String retCode = jo.getString("retCode");
						if ("0".equals(retCode)) {
							// A missing isOnline counts as 0, which means offline.
							mIsOnline = jo.getJSONObject("data").optInt("isOnline") == 1;
							mHomeFragment.setDeviceOnlineStatus(mIsOnline);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	class MainReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Serves both receiver and pushReceiver. The finish-all action is checked first, and
			// everything else is told apart by the "type" extra, which defaults to -1.
			if ("LvMeng_action_finish_all_activity".equals(intent.getAction())) {
				finish();
			} else if (intent.getIntExtra("type", -1) == Constant.TYPE_OTHER_DEVICE_LOGIN) {
				showOffline(intent.getStringExtra("content"));
			} else if (intent.getIntExtra("type", -1) == Constant.TYPE_PASSIVE_MSG) {
				// 管理员删除设备、监护者状态切换、心愿通知, 同BaseActivity
				BaseActivity.showPassive(MainActivity.this, intent.getStringExtra("content"));
			}
		}
	}

	/**
	 * 账号在其他手机登录(推送类型1)：重新登录(自动登录)或退出, 同BaseActivity
	 */
	private void showOffline(String content) {
		if (TextUtils.isEmpty(content)) {
			// Without server text, the message is built from the local time, for example "14:05".
			content = getString(R.string.account_other_device_login, new SimpleDateFormat("HH:mm").format(new Date()));
		}
		PushMessageManager.getInstance().show(this, PushViewType.OFFLINE, content, new PushViewEventListener() {

			@Override
			public void onListener(int postion) {
				// Option 0 logs in again automatically. Any other option clears local data, logs
				// out and closes all screens through the finish-all broadcast.
				ConfigurationData.saveSpDataBoolean(getApplicationContext(), "if_aouto_login", postion == 0);
				Intent intent = new Intent(MainActivity.this, LoginActivity.class);
				if (postion == 0) {
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				} else {
					UserTempData.clearValue(MainActivity.this);
					NetWorkManager.getInstance().requestLoginOut(MainActivity.this);
					sendBroadcast(new Intent("LvMeng_action_finish_all_activity"));
				}
				startActivity(intent);
				finish();
				PushMessageManager.getInstance().dismiss();
			}
		});
	}

	/**
	 * 首页下发的指令(查找手表、远程关机、监听)：显示等待框，倒计时后查询手表的执行结果
	 */
	class InstructReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String command = intent.getStringExtra("command");
			CommonHelper.showProgress(MainActivity.this, R.string.instruction_issuing);
			// The first countdown step runs after 1000 ms on mHandler, so onDestroy cancels it if
			// it has not run yet.
			mHandler.postDelayed(new CommandCountdown(MainActivity.this, mHandler, command, mAck), 1000);
		}
	}
}
