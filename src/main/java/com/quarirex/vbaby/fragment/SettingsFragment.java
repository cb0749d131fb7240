/*
 * Shows the current device's head icon and nickname, and opens the matching activity for each
 * settings entry tapped. The header is redrawn from CurDeviceInfo on each onResume. It is also
 * redrawn after either of two broadcasts triggers loadDeviceInfo, which fetches the device info,
 * stores it in CurDeviceInfo and then redraws. The receiver is registered on the host activity in
 * onActivityCreated and unregistered in onDestroy. An About Us hint image appears when
 * AppUpdateEntity's flag is "0".
 */
package com.quarirex.vbaby.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarirex.vbaby.BaseFragment;
import com.quarirex.vbaby.activity.AboutUsActivity;
import com.quarirex.vbaby.activity.AccountActivity;
import com.quarirex.vbaby.activity.AddressBookActivity;
import com.quarirex.vbaby.activity.DeviceDetailActivity;
import com.quarirex.vbaby.activity.DeviceListActivity;
import com.quarirex.vbaby.activity.FeedbackActivity;
import com.quarirex.vbaby.activity.GuardianActivity;
import com.quarirex.vbaby.activity.LocationModeActivity;
import com.quarirex.vbaby.activity.MainActivity;
import com.quarirex.vbaby.activity.TerminalSetActivity;
import com.quarirex.vbaby.entity.AppUpdateEntity;
import com.quarirex.vbaby.entity.CurDeviceInfo;
import com.quarirex.vbaby.entity.DeviceInfoBean;
import com.quarirex.vbaby.networkmanager.HttpResultParser;
import com.quarirex.vbaby.networkmanager.NetResult;
import com.quarirex.vbaby.networkmanager.NetWorkManager;
import com.quarirex.vbaby.utils.Log;
import com.quarirex.vbaby.utils.ToastUtils;
import com.quarirex.vbaby.utils.bitmapmanager.BitmapCacheManager;
import com.quarirex.vbaby.view.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.txtws.lvmeng.R;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends BaseFragment implements OnClickListener {

	private static final String TAG = "SettingsFragment";
	/**
	 * Its mAck supplies the sn and userId for loadDeviceInfo and helps decide whether the
	 * unbound-device text is shown.
	 */
	private MainActivity activity;
	private View mView;
	/**
	 * Set in onActivityCreated and read by setDeviceInfo, which onResume calls after that
	 * lifecycle step.
	 */
	private CurDeviceInfo curDeviceInfo;
	private CircleImageView ivDeviceHead;
	private TextView tvDeviceName;
	private ImageView ivAboutUsHint;

	/**
	 * The same instance is passed to registerReceiver and unregisterReceiver.
	 */
	private MyActReceiver receiver = new MyActReceiver();
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Any host other than MainActivity fails this cast.
		this.activity = (MainActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_settings, null);
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ivDeviceHead = (CircleImageView) mView.findViewById(R.id.device_head_iv);
		tvDeviceName = (TextView) mView.findViewById(R.id.nickname_tv);
		ivAboutUsHint = (ImageView) mView.findViewById(R.id.about_hint_tv);
		ivDeviceHead.setOnClickListener(this);
		tvDeviceName.setOnClickListener(this);
		mView.findViewById(R.id.detail_tv).setOnClickListener(this); //宝贝资料
		mView.findViewById(R.id.guardian_tv).setOnClickListener(this); //监护人管理
		mView.findViewById(R.id.device_list_tv).setOnClickListener(this); //管理设备名单
		mView.findViewById(R.id.contacts_tv).setOnClickListener(this); //宝贝通信录
		mView.findViewById(R.id.location_mode_tv).setOnClickListener(this); //定位模式
		mView.findViewById(R.id.terminal_set_rl).setOnClickListener(this); //终端设置
		mView.findViewById(R.id.account_manager_rl).setOnClickListener(this); //帐号管理
		mView.findViewById(R.id.feedback_rl).setOnClickListener(this); //意见反馈
		mView.findViewById(R.id.about_us_rl).setOnClickListener(this); //关于我们
		curDeviceInfo = CurDeviceInfo.getInstance();
		String flag = AppUpdateEntity.getInstance().flag;
		// Only "0" shows the hint. Any other value, including null, hides it.
		if ("0".equals(flag)) { //1代表已经是最新版本，0代表不是最新版本，需要更新
			ivAboutUsHint.setVisibility(View.VISIBLE);
		} else {
			ivAboutUsHint.setVisibility(View.GONE);
		}
		initReceiver();
	}

	@Override
	public void onResume() {
		super.onResume();
		setDeviceInfo();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The head icon, the nickname and the details entry all open the same device detail
		// screen.
		case R.id.device_head_iv:	//宝贝头像
		case R.id.nickname_tv:	//宝贝昵称
		case R.id.detail_tv:	//宝贝资料
			startActivity(new Intent(getActivity(), DeviceDetailActivity.class));
			break;
		case R.id.guardian_tv:	//添加监护人
			startActivity(new Intent(getActivity(), GuardianActivity.class));
			break;
		case R.id.device_list_tv:	//管理设备名单
			startActivity(new Intent(getActivity(), DeviceListActivity.class));
			break;
		case R.id.contacts_tv:	//亲友通讯录
			startActivity(new Intent(getActivity(), AddressBookActivity.class));
			break;
		case R.id.location_mode_tv:
			startActivity(new Intent(getActivity(), LocationModeActivity.class));
			break;
		case R.id.terminal_set_rl:	//终端设置
			startActivity(new Intent(getActivity(), TerminalSetActivity.class));
			break;
		case R.id.account_manager_rl:	//帐号管理
			startActivity(new Intent(getActivity(), AccountActivity.class));
			break;
		case R.id.feedback_rl:	//意见反馈
			startActivity(new Intent(getActivity(), FeedbackActivity.class));
			break;
		case R.id.about_us_rl:	//关于我们
			// INVISIBLE keeps the hint's layout space. The hint stays hidden until
			// onActivityCreated runs again and rechecks the flag.
			ivAboutUsHint.setVisibility(View.INVISIBLE);
			startActivity(new Intent(getActivity(), AboutUsActivity.class));
			break;
		default:
			break;
		}
	}
	
	private void initReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("LvMeng_action_change_sn");
		filter.addAction("LvMeng_baby_info_change"); //设备信息变化的广播
		// Bound to the host activity; unRegistReceiver must use the same activity and the same
		// receiver instance.
		getActivity().registerReceiver(receiver, filter);
	}
	
	private void unRegistReceiver() {
		getActivity().unregisterReceiver(receiver);
	}
	
	private class MyActReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Both actions lead to the same reload.
			if ("LvMeng_action_change_sn".equals(action)) {
				loadDeviceInfo();
			} else if ("LvMeng_baby_info_change".equals(action)) {
				loadDeviceInfo();
			}
		}
	}
	
	private void loadDeviceInfo() {
		// Without mAck no request is sent, and the header keeps its current contents.
		if (activity.mAck != null) {
			NetWorkManager.getInstance().loadDeviceInfo(activity.mAck.sn, String.valueOf(activity.mAck.userId), new NetResult() {
				@Override
				public void onResult(int callingId, int reNet, byte[] data) {
					if (data != null) {
						try {
							JSONObject obj = new JSONObject(new String(data));
							if (obj != null) {
								String retCode = obj.optString("retCode");
								// A non-zero retCode or a null parse result changes nothing and
								// shows no toast. Only null data or a JSONException shows the
								// failure toast.
								if ("0".equals(retCode)) {
									DeviceInfoBean info = HttpResultParser.parseDeviceInfo(obj.getString("data"));
									if (info != null) {
										// The fresh info goes into the shared singleton before the
										// redraw, because setDeviceInfo reads only from
										// CurDeviceInfo.
										CurDeviceInfo.getInstance().initData(info);
										setDeviceInfo();
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							ToastUtils.showLong(getActivity(), R.string.load_baby_fail);
						}
					} else {
						ToastUtils.showLong(getActivity(), R.string.load_baby_fail);
					}
				}
			});
		}
	}
	
	/**
	 * Public. Does nothing while the fragment has no activity, e.g. when a network callback
	 * arrives after detach.
	 */
	public void setDeviceInfo() {
		if (getActivity() != null) {
			//设置宝贝头像
			DisplayImageOptions options;
			String path = curDeviceInfo.getHeadIconPath();
			Log.d(TAG, "宝贝头像=" + path);
			// An empty path gets a local icon by sex (1 is boy, anything else girl). Otherwise the
			// image loads from the path and falls back to the same sex-based icon on failure.
			if (TextUtils.isEmpty(path)) { //判断头像路径是否为空
				//判断宝贝性别
				if (curDeviceInfo.getSex() == 1) { //男孩
					ivDeviceHead.setImageResource(R.drawable.ic_boy);
				} else { //女孩
					ivDeviceHead.setImageResource(R.drawable.ic_girl);
				}
			} else { //头像路径不为空，则加载图片
				//判断宝贝性别
				if (curDeviceInfo.getSex() == 1) { //男孩
					options = new DisplayImageOptions.Builder().showImageOnFail(
							getResources().getDrawable(R.drawable.ic_boy)).build();
				} else { //女孩
					options = new DisplayImageOptions.Builder().showImageOnFail(
							getResources().getDrawable(R.drawable.ic_girl)).build();
				}
				BitmapCacheManager.getInstance(getActivity()).displayImage(
						path, ivDeviceHead, options);
			}
			
			//设置宝贝昵称
			if (activity.mAck == null && TextUtils.isEmpty(curDeviceInfo.getSn())) { //未绑定宝贝
				tvDeviceName.setText(R.string.setting_unbind_device);
			} else {
				tvDeviceName.setText(curDeviceInfo.getNickName());
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Undoes the registration made in onActivityCreated.
		unRegistReceiver();
	}
}
