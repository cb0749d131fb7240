/*
 * Shows the home screen inside MainActivity. It has a map with one marker for the tracked device,
 * and a two-page pager kept in step with a row of radio buttons. Its buttons dial the device,
 * start remote listening, or open the monitor screen. The host pushes device state in through
 * setDevicePosition and setDeviceOnlineStatus, and both feed refreshDeviceStatus, which redraws
 * the head-icon view and then places or moves the marker and recentres the map. A receiver
 * registered in onActivityCreated and unregistered in onDestroy clears the marker when the device
 * or baby changes and toggles "new" badges in the pager adapter. onResume and onPause forward
 * lifecycle to the MapView and start or stop automatic device location in the host.
 */
package com.quarirex.vbaby.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.quarirex.vbaby.BaseFragment;
import com.quarirex.vbaby.activity.MainActivity;
import com.quarirex.vbaby.activity.MonitorActivity;
import com.quarirex.vbaby.adapter.HomepageViewPagerAdapter;
import com.quarirex.vbaby.entity.CurDeviceInfo;
import com.quarirex.vbaby.networkmanager.NetResult;
import com.quarirex.vbaby.networkmanager.NetWorkManager;
import com.quarirex.vbaby.utils.Command;
import com.quarirex.vbaby.utils.CommonHelper;
import com.quarirex.vbaby.utils.Log;
import com.quarirex.vbaby.utils.SPUtils;
import com.quarirex.vbaby.utils.ToastUtils;
import com.quarirex.vbaby.utils.ValidationUtils;
import com.quarirex.vbaby.utils.bitmapmanager.BitmapCacheManager;
import com.quarirex.vbaby.view.CircleImageView;
import com.txtws.lvmeng.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 首页
 */
public class HomePageFragment extends BaseFragment implements View.OnClickListener {

	private static final String TAG = "HomePageFragment";

	/**
	 * Host set in onAttach. Its mAck supplies the user id, serial number and mobile number used by
	 * the listen flow.
	 */
	private MainActivity activity;
	private View mView;
	
	private BaiduMap mBaiduMap;
	private MapView mMapView;
	private CircleImageView ivHeadIcon;
	private ImageView ivOnlineStatus;//在线 离线
	/**
	 * Starts true, so the first position update draws the online badge before any status has
	 * arrived.
	 */
	private boolean mIsOnline = true;//是否是在线状态
	
	private static final float MAP_ZOOM_LEVEL = 17f;
	
	private ViewPager mViewPager;
	private RadioGroup mRadioGroup;
	private HomepageViewPagerAdapter mAdapter ;
	public static final String PAGE_1 = "page1";
	public static final String PAGE_2 = "page2";
	/**
	 * Last device position. It stays null until setDevicePosition runs, and while it is null
	 * setDeviceOnlineStatus only stores the flag.
	 */
	private LatLng mLatLng = null;
	/**
	 * Off-screen view holding the head icon and online badge. It is rendered into the marker
	 * bitmap each time setDeviceMarker runs, so image changes reach the map only after that call.
	 */
	private View deviceHeadLayout;
	
	/**
	 * The one device marker on the map. Null means none is shown, and setDeviceMarker will create
	 * a new one.
	 */
	private Marker mDeviceMarker = null;
	/**
	 * Registered in initReceiver and unregistered in onDestroy, so it lives for the fragment's
	 * whole view lifetime.
	 */
	private HomeReceiver receiver = new HomeReceiver();

	@Override
	public void onAttach(Activity a) {
		super.onAttach(a);
		System.out.println("HomePageFragment-----onAttach");
		// The cast fails with ClassCastException if the fragment is attached to any other
		// activity.
		activity = (MainActivity) a;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		System.out.println("HomePageFragment-----onCreateView");
		mView = inflater.inflate(R.layout.fragment_home_page, null);
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		System.out.println("HomePageFragment-----onActivityCreated");
		
		// Inflated without a parent and never added to the screen. It only serves as the source
		// for the marker icon.
		deviceHeadLayout = LayoutInflater.from(getActivity()).inflate(R.layout.layout_device_map_headicon,null);
		ivHeadIcon = (CircleImageView) deviceHeadLayout.findViewById(R.id.device_head_iv);
		ivOnlineStatus = (ImageView) deviceHeadLayout.findViewById(R.id.device_online_iv);
		
		// 监护tab页
		mView.findViewById(R.id.monitor_iv).setOnClickListener(this);
		
		//地图展示
		mMapView = (MapView) mView.findViewById(R.id.mapview);
		mBaiduMap = mMapView.getMap();
		mMapView.showZoomControls(false);//是否显示缩放控件
		UiSettings uiSettings = mBaiduMap.getUiSettings();
		// With gestures off, the map moves only through setMapStatus.
		uiSettings.setAllGesturesEnabled(false);
		// Zoom is set once here. Later recentring with newLatLng changes only the centre, so this
		// level is kept.
		mBaiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(MAP_ZOOM_LEVEL));
		
		//母婴通话和监听
		mView.findViewById(R.id.home_call_iv).setOnClickListener(this);
		mView.findViewById(R.id.home_listener_iv).setOnClickListener(this);
		
		//首页viewPager
		mViewPager = (ViewPager) mView.findViewById(R.id.vPager);
		mRadioGroup = (RadioGroup) mView.findViewById(R.id.vpager_radio_group);
		mViewPager.setOnPageChangeListener(pageChangeListener);
		initViewPager();
		initReceiver();
	}

	private void initViewPager() {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View page1 = inflater.inflate(R.layout.layout_home_page1, null);
		page1.setTag(PAGE_1);//首页信息
		View page2 = inflater.inflate(R.layout.layout_home_page2, null);
		page2.setTag(PAGE_2);//功课完成
		List<View> vList = new ArrayList<View>();
		vList.add(page1);
		vList.add(page2);
		
		// One radio button per page, with the id equal to the page index (0 and 1). checkedId then
		// maps straight to a pager item, and onPageSelected can check the matching id.
		for(int i=0;i<vList.size();i++){
			RadioButton rbtn = new RadioButton(getActivity());
			rbtn.setButtonDrawable(R.drawable.btn_guid_block_s);
			rbtn.setId(i);
			mRadioGroup.addView(rbtn);
		}
		
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Pager and radio group update each other. Checking an already checked id does
				// nothing, which stops the two listeners from looping.
				mViewPager.setCurrentItem(checkedId);
			}
		});
		
		mRadioGroup.check(0);
		mAdapter = new HomepageViewPagerAdapter(activity,vList);
		mViewPager.setAdapter(mAdapter);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.monitor_iv:
			getActivity().startActivity(new Intent(getActivity(),MonitorActivity.class));
			break;
		case R.id.home_call_iv:
			callDeviceMobileNo();
			break;
		case R.id.home_listener_iv:
			// Without mAck the listen button is silently ignored.
			Log.d(TAG, "ack == null ? "+String.valueOf(activity.mAck == null));
			if(activity.mAck != null){
				showListenDialog();
			}
			break;
		default:
			break;
		}
	}

	// 设备端的电话号
	private void callDeviceMobileNo() {
		String phoneNum = CurDeviceInfo.getInstance().getPhoneNum();
		// DIAL only opens the dialer with the number filled in. The user still places the call.
		Intent phoneItent = new Intent("android.intent.action.DIAL");
		phoneItent.setData(Uri.parse("tel:" + phoneNum));
		startActivity(phoneItent);
	}
	
	/**
	 * 监听输入电话号码
	 */
	private void showListenDialog() {
		View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_edittext, null);
		final EditText editText = (EditText) dialogView.findViewById(R.id.dialog_edit);
		// Preference key per user and device: user "42" with serial "A1" gives "42:A1", so each
		// pair remembers its own last listen number.
		final String key = activity.mAck.userId+":"+activity.mAck.sn;
		String value = SPUtils.getStringValue(getActivity(), key);
		// With no stored number, the dialog prefills the account's mobile number.
		if(TextUtils.isEmpty(value)){
			value = activity.mAck.mobileNo;
		}
		editText.setInputType(InputType.TYPE_CLASS_PHONE);
		editText.setHint(R.string.entry_listen_mobile_num_hint);
		editText.setText(value);
		Button btnConfirm = (Button) dialogView.findViewById(R.id.dialog_ok_btn);
		Button btnCancel = (Button) dialogView.findViewById(R.id.dialog_cancel_btn);
		
		final AlertDialog builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
				.setView(dialogView).create();
		btnConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String phoneNum = editText.getText().toString();
				// An empty input shows the hint toast and an invalid number shows the format
				// toast, and in both cases the dialog stays open. Only a valid mobile number
				// starts listening and closes it.
				if (!TextUtils.isEmpty(phoneNum)) {
					
					if(ValidationUtils.isMobileNO(phoneNum)){
						listen(key,phoneNum);
						builder.dismiss();
					}else{
						ToastUtils.showLong(getActivity(), R.string.entry_correct_phone_num);
					}
				}else{
					ToastUtils.showLong(getActivity(), R.string.entry_listen_mobile_num_hint);
				}
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				builder.dismiss();

			}
		});
		builder.show();
	}

	//监听
	private void listen(final String key,final String phoneNum){
		// The command broadcast goes out before the network request, whatever the request's
		// result.
		getActivity().sendBroadcast(
				new Intent("LvMeng_trigger_instruct_issued")
						.putExtra("command",
								Command.COMMAND_WATCH_LISTEN.getEchoCommand()));
		NetWorkManager.getInstance().monitorDevice(activity.mAck.userId, activity.mAck.sn,phoneNum,
				new NetResult() {
					@Override
					public void onResult(int callingId, int reNet, byte[] data) {
						// A null response and a parse failure are handled the same way: an error
						// toast and the progress indicator closed.
						if (data != null) {
							try {
								JSONObject obj = new JSONObject(new String(data));
								String retCode = obj.optString("retCode");
								String message = obj.optString("message");
								// On success the number is saved under the pair key, so the next
								// dialog prefills it.
								if ("0".equals(retCode)) {
									SPUtils.setStringValue(getActivity(), key, phoneNum);
								} else {
									if(!TextUtils.isEmpty(message)){
										ToastUtils.showLong(getActivity(), message);
									}
									CommonHelper.closeProgress();
								}
							} catch (Exception e) {
								ToastUtils.showLong(getActivity(), R.string.request_error);
								CommonHelper.closeProgress();
							}
						} else {
							ToastUtils.showLong(getActivity(), R.string.request_error);
							CommonHelper.closeProgress();
						}
					}
				});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		System.out.println("HomePageFragment-----onDestroy");
		// The MapView is destroyed before the receiver is unregistered through getActivity().
		mMapView.onDestroy();
		unRegistReceiver();
	}

	@Override
	public void onPause() {
		super.onPause();
		System.out.println("HomePageFragment-----onPause");
		mMapView.onPause();
		// Device location polling runs only while this screen is visible.
		activity.stopAutoLocationDevice();
	}

	@Override
	public void onResume() {
		super.onResume();
		System.out.println("HomePageFragment-----onResume");
		mMapView.onResume();
		activity.startAutoLocationDevice();
	}
	
	ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		
		@Override
		public void onPageSelected(int page) {
			mRadioGroup.check(page);
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
		
		@Override
		public void onPageScrollStateChanged(int state) {}
	};
	
	private void initReceiver(){
		IntentFilter filter = new IntentFilter();
		filter.addAction("LvMeng_action_change_sn");
		filter.addAction("LvMeng_baby_info_change");
		filter.addAction("LvMeng_action_talk_back");
		
		filter.addAction("LvMeng_action_sound_record");
		filter.addAction("LvMeng_action_hide_sound_record");
		
		filter.addAction("LvMeng_action_hide_talk_balck");
		getActivity().registerReceiver(receiver, filter);
	}
	
	//注销广播
	private void unRegistReceiver() {
		getActivity().unregisterReceiver(receiver);
	}
	
	class HomeReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("LvMeng_action_change_sn".equals(action)||
					"LvMeng_baby_info_change".equals(action)){
				if (mDeviceMarker != null) {
					mDeviceMarker.remove();
				}
				mDeviceMarker = null;
			}else if("LvMeng_action_talk_back".equals(action)){
				mAdapter.showHasNew();
			}else if("LvMeng_action_sound_record".equals(action)){
				mAdapter.showRecordHasNew();
			}else if("LvMeng_action_hide_talk_balck".equals(action)){
				mAdapter.hideChatNew();
			}else if("LvMeng_action_hide_sound_record".equals(action)){
				mAdapter.hideRecordNew();
			}
		}
		
	}
	
	public void setDeviceOnlineStatus(boolean isOnline){
		// While no position is known, the flag is only stored and the next setDevicePosition
		// applies it.
		mIsOnline = isOnline;
		if(mLatLng!=null){
			refreshDeviceStatus();
		}
	}
	
	public void setDevicePosition(LatLng latLng){
		mLatLng = latLng;
		refreshDeviceStatus();
	}

	/**
	 * 刷新设备在线状态 以及图标的更换
	 */
	public void refreshDeviceStatus() {
		// ivOnlineStatus is null until onActivityCreated. Calls before then do nothing, though
		// position and online flag are already kept.
		if (ivOnlineStatus != null) {
			final String path = CurDeviceInfo.getInstance().getHeadIconPath();
			final int sex = CurDeviceInfo.getInstance().getSex();
			if (mIsOnline) {
				ivOnlineStatus.setImageResource(R.drawable.ic_device_online);
			} else {
				ivOnlineStatus.setImageResource(R.drawable.ic_device_offline);
			}
			// With a head-icon path the image loads asynchronously. The callback sets the bitmap,
			// or the sex-based default if loading fails, and redraws the marker again.
			if(!TextUtils.isEmpty(path)){
				BitmapCacheManager.getInstance(getActivity()).loadImage(path,
						new BitmapCacheManager.RetrieveBitmapListener() {
							@Override
							public void onBitmapRetrieve(Bitmap bitmap, String url) {
								if(bitmap != null){
									ivHeadIcon.setImageBitmap(bitmap);
								}else{
									// Sex 1 gets the boy icon; any other value gets the girl icon.
									if(sex == 1){
										ivHeadIcon.setImageResource(R.drawable.ic_boy);
									}else{
										ivHeadIcon.setImageResource(R.drawable.ic_girl);
									}
								}
								setDeviceMarker();
							}
						});
			}else{
				if(sex == 1){
					ivHeadIcon.setImageResource(R.drawable.ic_boy);
				}else{
					ivHeadIcon.setImageResource(R.drawable.ic_girl);
				}
			}
			 // Runs at once for both branches, so the marker shows the current head view
			 // immediately and is refreshed again when an async image arrives.
			 setDeviceMarker();
		}
	}

	/**
	 * 添加设备位置
	 * 
	 */
	private void setDeviceMarker() {
		// Any exception from building or updating the marker is printed and swallowed, and the map
		// is still recentred below.
		try {
			if (mDeviceMarker != null) {
				mDeviceMarker.setIcon(BitmapDescriptorFactory
						.fromView(deviceHeadLayout));
				mDeviceMarker.setPosition(mLatLng);
			} else {
				MarkerOptions deviceOption = new MarkerOptions()
						.icon(BitmapDescriptorFactory.fromView(deviceHeadLayout))
						.position(mLatLng).anchor(0.5f, 0.5f);
				mDeviceMarker = (Marker) mBaiduMap.addOverlay(deviceOption);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Passing true keeps the device marker while the map recentres on it.
		setMapStatus(true,mLatLng);
	}
	/**
	 * 设置地图显示中心
	 * @param isDevice	是否是设备
	 * @param latLng
	 */
	public void setMapStatus(boolean isDevice,LatLng latLng) {
		try {
			if (mBaiduMap != null) {
				// Centring on anything other than the device removes the device marker. The next
				// setDeviceMarker then creates it again.
				if(!isDevice){
					if(mDeviceMarker != null){
						mDeviceMarker.remove();
						mDeviceMarker = null;
					}
				}
				// Animates only the centre, keeping the zoom from MAP_ZOOM_LEVEL. Calls made
				// before onActivityCreated are skipped because mBaiduMap is still null.
				mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(latLng));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
