/*
 * Shows a tracked device's latest position on a Baidu map next to the phone's own location, along
 * with the device's address, location source, time, battery level and local weather. A
 * self-reposting Runnable on mHandler polls the server for the newest track point; onResume starts
 * it and onPause removes it. Each poll either draws the device marker or switches to the
 * no-position panel. A shown position triggers a reverse geocode, whose result may fetch weather,
 * and a status query that sets the battery text and the polling interval. Switching the active
 * device sends a broadcast this activity also receives, which clears the marker and weather and
 * polls again.
 */
package com.quarirex.vbaby.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.quarirex.vbaby.App;
import com.quarirex.vbaby.BaseActivity;
import com.quarirex.vbaby.adapter.CommonAdapter;
import com.quarirex.vbaby.adapter.ViewHolder;
import com.quarirex.vbaby.entity.CurDeviceInfo;
import com.quarirex.vbaby.entity.DeviceInfoBean;
import com.quarirex.vbaby.entity.DrivingTrackPointsAck;
import com.quarirex.vbaby.entity.GpsPointInfo;
import com.quarirex.vbaby.entity.LocationInfo;
import com.quarirex.vbaby.entity.WeatherBean;
import com.quarirex.vbaby.networkmanager.HttpResultParser;
import com.quarirex.vbaby.networkmanager.NetResult;
import com.quarirex.vbaby.networkmanager.NetWorkManager;
import com.quarirex.vbaby.utils.ConfigurationData;
import com.quarirex.vbaby.utils.ContextUtil;
import com.quarirex.vbaby.utils.ToastUtils;
import com.quarirex.vbaby.utils.bitmapmanager.BitmapCacheManager;
import com.quarirex.vbaby.view.CircleImageView;
import com.torteren.datacenter.aidl.HttpParam;
import com.txtws.lvmeng.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MonitorActivity extends BaseActivity implements View.OnClickListener{

	private TextView tvNickName2,tvDeviceNickName,tvDeviceLocType,tvDeviceLocTime,tvDeviceLocWeek,tvDeviceLocAddress,tvDevicePower,tvDeviceTemperature;
	private CircleImageView ivHeadIcon;
	private ImageView ivDevicePower,ivDeviceTemperature;
	private LinearLayout layoutDeviceLocInfo,layoutNoDeviceInfo;
	private MapView mMapView;
	private BaiduMap mBaiduMap;
	/**
	 * Field initializer, so it refers to this activity instance from construction on; used for
	 * dialogs, toasts and the image cache.
	 */
	private Context context = MonitorActivity.this;
	/**
	 * Null means no device marker is on the map; unknownCurPosition and the change-device
	 * broadcast remove the marker and reset this to null.
	 */
	private Marker mDeviceMarker = null;
	/**
	 * Time in milliseconds of the last weather request, not the last success, so a failed request
	 * still waits out WEATHER_INTERVAL.
	 */
	private long lastGetWeatherTime = 0;
	private WeatherBean weatherBean;
	private WeatherBean.WeatherDeatil weatherDetail;
	private CommonAdapter<DeviceInfoBean> mAdapter;
	private GeoCoder mSearch;
	/**
	 * 1000 * 60 * 30 = 1,800,000 ms, a 30-minute minimum gap between weather requests for the same
	 * device.
	 */
	private static final long WEATHER_INTERVAL = 1000 * 60 * 30;
	/**
	 * Decides whether the next polling tick sends pushDw before asking for the position;
	 * recomputed by showCurPosition on each shown position.
	 */
	private boolean needPushDw = true;
	/**
	 * Set while a queryDriveTrack request is in flight so overlapping ticks or button presses do
	 * not issue a second request.
	 */
	private boolean isPositioning = false;
	/**
	 * True only when the last status query reported WIFI_TYPE; it shortens the poll interval and
	 * gates pushDw on the three-time history.
	 */
	private boolean isAccurateMode = false;
	private static final int DEFAULT_COMMON_LOCATION_TIME = 15 * 1000;
	private static final int DEFAULT_ACCURATE_LOCATION_TIME = 10 * 1000;
	private int curLocationType = 1;
	private static final int LBS_TYPE = 0;//基站定位
	private static final int GPS_TYPE = 1;//GPS定位
	private static final int WIFI_TYPE = 2;//WIFI定位
	/**
	 * Milliseconds between polling ticks; first read from stored configuration in onCreate, then
	 * overwritten by every successful getDeviceQ.
	 */
	private int deviceLocationRefreshTime;
	/**
	 * Sliding window of the formatted location times from recent polls, filled only in accurate
	 * mode; it holds at most two entries between calls.
	 */
	private List<String> historyTimes = new ArrayList<String>();
	/**
	 * Inflated once and reused as the marker's icon source, so ivHeadIcon changes only reach the
	 * map when setDeviceMarker rebuilds the icon.
	 */
	private View deviceHeadLayout;//自定义覆盖物布局
	/**
	 * Phone coordinates; they stay 0.0 until the first location message arrives, so centring on
	 * the phone before then targets 0,0.
	 */
	private double mLat = 0.0,mLon = 0.0;
	private String mAddress,mCity;//当前手机位置
	private App mApp;
	
	/**
	 * Receives the phone's location updates from App after registration in onCreate, and also runs
	 * the polling Runnable.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case App.ACTION_LOCATION_CHANGE:
				LocationInfo info = (LocationInfo)msg.obj;
				mLat = info.lat;
				mLon = info.lon;
				mCity = info.city;
				mAddress = info.addr;
				// Accuracy 0 and a fixed direction are passed, so the map draws only the position,
				// without an accuracy circle tied to real data.
				MyLocationData locData = new MyLocationData.Builder()
				.accuracy(0f).direction(100).latitude(mLat)
				.longitude(mLon).build();
				if( mBaiduMap != null ) {
					mBaiduMap.setMyLocationData(locData);
				}
				break;
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_monitor);
		initTitleBar();
		mApp = (App)getApplication();
		mApp.regestMyLocationListenerHandler(mHandler);
		// Must follow the handler registration above so that the first fix is delivered to
		// mHandler.
		mApp.startLocation( true );
		initView();
		initReceiver();
		// Falls back to DEFAULT_COMMON_LOCATION_TIME (15 s) when nothing is stored; this value
		// holds only until the first getDeviceQ reply replaces it.
		deviceLocationRefreshTime = ContextUtil.toInt(ConfigurationData.readSpDataString(this, "dw_interval", String.valueOf(DEFAULT_COMMON_LOCATION_TIME)));
		mSearch = GeoCoder.newInstance();
		// The listener field is already initialised when onCreate runs, because field initializers
		// run during construction.
		mSearch.setOnGetGeoCodeResultListener(listener);
	}
	
	private void initView(){
		layoutDeviceLocInfo = (LinearLayout)fView(R.id.device_locInfo_layout);
		layoutNoDeviceInfo = (LinearLayout)fView(R.id.no_device_layout);
		tvNickName2 = (TextView)fView(R.id.device_nickname2_tv);
		tvDeviceNickName = (TextView)fView(R.id.device_nickname_tv);
		tvDeviceLocType = (TextView)fView(R.id.device_locType_tv);
		tvDeviceLocTime = (TextView)fView(R.id.device_locTime_tv);
		tvDeviceLocWeek = (TextView)fView(R.id.device_locWeek_tv);
		tvDeviceLocAddress = (TextView)fView(R.id.device_locAddress_tv);
		tvDevicePower = (TextView)fView(R.id.device_powerRatio_tv);
		tvDeviceTemperature = (TextView)fView(R.id.device_temperature_tv);
		ivDevicePower = (ImageView)fView(R.id.device_powerRatio_iv);
		ivDeviceTemperature = (ImageView)fView(R.id.device_temperature_iv);
		fView(R.id.device_cut_iv).setOnClickListener(this);
		fView(R.id.device_cut2_iv).setOnClickListener(this);
		fView(R.id.weather_layout).setOnClickListener(this);
		fView(R.id.map_loc_btn).setOnClickListener(this);
		fView(R.id.device_loc_btn).setOnClickListener(this);
		fView(R.id.device_navigation_iv).setOnClickListener(this);
		fView(R.id.map_zoomin_btn).setOnClickListener(this);
		fView(R.id.map_zoomout_btn).setOnClickListener(this);
		deviceHeadLayout = LayoutInflater.from(this).inflate(R.layout.layout_device_map_headicon, null);
		ivHeadIcon = (CircleImageView)deviceHeadLayout.findViewById(R.id.device_head_iv);
		deviceHeadLayout.findViewById(R.id.device_online_iv).setVisibility(View.GONE);//不需要显示在线状态
		mMapView = (MapView)findViewById(R.id.mapview);
		mBaiduMap = mMapView.getMap();
		mBaiduMap.setMyLocationEnabled(true);
		mMapView.showZoomControls(false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.device_cut_iv:
		case R.id.device_cut2_iv:
			showCutDeviceDialog();
			break;
		case R.id.weather_layout:
			// Opens the forecast screen only once weather has loaded with at least one entry;
			// before that a tap does nothing.
			if(weatherBean!=null&&weatherBean.weatherDataList.size()>0){
				Intent intent = new Intent(this, WeatherActivity.class);
				intent.putExtra("weather_info_s", weatherBean);
				startActivity(intent);
			}
			break;
		case R.id.map_loc_btn:
			mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(mLat,mLon)));
			break;
		case R.id.device_loc_btn:
			// With a marker present, only pans to it; without one, asks the server again, which
			// needs mAck for the serial number.
			if(mDeviceMarker != null){
				mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(mDeviceMarker.getPosition()));
			}else{
				if( mAck != null ) {
					getDeviceCurLocation();
				}
			}
			break;
		case R.id.device_navigation_iv:
			deviceRoutePlan();
			break;
		case R.id.map_zoomin_btn:
			mBaiduMap.animateMapStatus(MapStatusUpdateFactory.zoomIn());
			break;
		case R.id.map_zoomout_btn:
			mBaiduMap.animateMapStatus(MapStatusUpdateFactory.zoomOut());
			break;
		default:
			break;
		}
	}
	
	private void showCutDeviceDialog(){
		// Nothing to switch to with zero or one bound device, so no dialog is shown.
		if(CurDeviceInfo.getInstance().getDeviceList().size()<=1)return;
		// Rebuilt on every opening so the grid reflects the current device list.
		initDeviceListAdapter();
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_cut_device, null);
		GridView gridView = (GridView) view.findViewById(R.id.gridview);  
		final AlertDialog builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).setView(view).create();
		view.findViewById(R.id.close_iv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				builder.dismiss();
			}
		});
		gridView.setAdapter(mAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				builder.dismiss();
				DeviceInfoBean item = mAdapter.getItem(position);
				// Choosing the device that is already active only closes the dialog and sends no
				// request.
				if(!mAck.sn.equals(item.getSn()))
					cutDevice(item);
			}
		});
		builder.show();
	}
	
	private void initDeviceListAdapter(){
		// Each cell shows the device's nickname and its cached head image; when there is no path
		// or no bitmap, sex 1 selects the boy icon and any other value the girl icon.
		mAdapter = new CommonAdapter<DeviceInfoBean>(this,CurDeviceInfo.getInstance().getDeviceList(),R.layout.item_device_info) {
			@Override
			public void convert(final ViewHolder holder, final DeviceInfoBean item) {
				if(!TextUtils.isEmpty(item.getHeadIconPath())){
					BitmapCacheManager.getInstance(context).loadImage(item.getHeadIconPath(),new BitmapCacheManager.RetrieveBitmapListener() {
						@Override
						public void onBitmapRetrieve(Bitmap bitmap, String path) {
							if( bitmap != null ) {
								holder.setImageView(R.id.icon_iv,bitmap);
							}else{
								if(item.getSex()==1){
								    holder.setImageView(R.id.icon_iv,R.drawable.ic_boy);
								}else{
									holder.setImageView(R.id.icon_iv,R.drawable.ic_girl);
								}
							}
							
						}
					});
				}else{
					if(item.getSex()==1){
						holder.setImageView(R.id.icon_iv,R.drawable.ic_boy);
					}else{
						holder.setImageView(R.id.icon_iv,R.drawable.ic_girl);
					}
				}
				holder.setTextView(R.id.name_tv,item.getNickName());
			}
		};
	}
	
	/**
	 * Asks the server to make the chosen device the active one; isAdmin is always "0" here.
	 */
	private void cutDevice(final DeviceInfoBean item){
		String deviceSn = item.getSn();
		String isAdmin = "0";
		NetWorkManager.getInstance().changeDevice(deviceSn, isAdmin,mAck.userId,new NetResult() {
			@Override
			public void onResult(int nTransId, int result, byte[] data) {
				if( data != null ) {
					try{
						JSONObject jo = new JSONObject(new String(data));
						if( jo != null){
							String retCode = jo.getString("retCode");
							String message = jo.getString("message");
							// The data field is read as a JSON string; if it is absent, getString
							// throws and the whole reply is dropped without a toast.
							JSONObject dataJo = new JSONObject(jo.getString("data"));
							boolean status = true;
							if(dataJo!=null){
								// A missing status counts as success, so only an explicit false
								// selects the repair-fail broadcast.
								status = dataJo.optBoolean("status",true);
							}
							if( "0".equals(retCode)) {
								// Local state changes only after retCode "0", so a refused switch
								// leaves the old device in place.
								mAck.sn = item.getSn();
								CurDeviceInfo.getInstance().initData(item);
								// This activity's own MonitorReceiver catches this action and
								// resets the marker and weather for the new serial number.
								sendBroadcast(new Intent("LvMeng_action_change_sn"));
								sendBroadcast(new Intent(status?"LvMeng_action_device_repair_succ":"LvMeng_action_device_repair_fail").putExtra("sn", item.getSn()));
							}else{
								ToastUtils.showLong(context, message);
							}
						}
					}catch(JSONException e){
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	/**
	 * One polling tick: it optionally pushes a command to the device, then queries its latest
	 * point and reschedules itself.
	 */
	Runnable updateDevicePosition = new Runnable() {
		@Override
		public void run() {
			Log.e(TAG, "updateCarPosition============================================>");
			if(mAck!=null){
				if(needPushDw){
					pushDw();
				}
				getDeviceCurLocation();
			}
			// Reposts even when mAck is null, so polling keeps running until onPause removes it;
			// an interval change from getDeviceQ applies from the next post.
			mHandler.postDelayed(this, deviceLocationRefreshTime);
		}
	};
	
	private void getDeviceCurLocation(){
		if(!isPositioning){
			isPositioning = true;
			NetWorkManager.getInstance().queryDriveTrack(mAck.sn, new NetResult() {
				@Override
				public void onResult(int nTransId, int result, byte[] data) {
					// Cleared before any parsing, so a reply of any kind, including an unparsable
					// one, allows the next request.
					isPositioning = false;
					if( data != null ) {
						DrivingTrackPointsAck info = HttpResultParser.paserDrivingTrackPoint(new String(data));
						if( info != null ) {
							if(info.resultCode == 0){
								if(info.driveTrackPoints.size()>0){
									// The first track point in the reply is treated as the
									// device's current position.
									GpsPointInfo deviceCurPoint = info.driveTrackPoints.get(0);
									LatLng latLng = new LatLng(deviceCurPoint.lat,deviceCurPoint.lng);
									showCurPosition(latLng,deviceCurPoint);
								}else{
									// Each failure path, whether empty list, non-zero result code,
									// unparsable body or null data, ends in the same no-position
									// state.
									unknownCurPosition();
								}
							}else{
								unknownCurPosition();
							}
						}else{
							unknownCurPosition();
						}
					}else{
						unknownCurPosition();
					}
				}
			});
		}
	}
	
	/**
	 * Hides the device panel, shows the nickname in the empty panel, centres on the phone at zoom
	 * 17 and drops the marker, so the device button will query again.
	 */
	private void unknownCurPosition(){
		layoutDeviceLocInfo.setVisibility(View.GONE);
		layoutNoDeviceInfo.setVisibility(View.VISIBLE);
		tvNickName2.setText(CurDeviceInfo.getInstance().getNickName());
		mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(new LatLng(mLat,mLon), 17.0f));
		if(mDeviceMarker != null){
			mDeviceMarker.remove();
			mDeviceMarker = null;
		}
	}
	
	/**
	 * Fills the device panel for one track point; the address and battery arrive later through the
	 * geocoder listener and getDeviceQ.
	 */
	private void showCurPosition(final LatLng latLng, final GpsPointInfo deviceCurPoint) {
		layoutDeviceLocInfo.setVisibility(View.VISIBLE);
		layoutNoDeviceInfo.setVisibility(View.GONE);
		// Null after onDestroy, which keeps a late reply from using a destroyed geocoder.
		if( mSearch != null ) {
			try {
				mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(latLng));
			}catch (Exception e){
				e.printStackTrace();
			}
		}
		// Its reply also decides isAccurateMode, which the history check below reads; that check
		// therefore uses the mode from an earlier reply.
		getDeviceQ();
		tvDeviceNickName.setText(CurDeviceInfo.getInstance().getNickName());
		int locTypeResId = 0;
		// Unknown location types fall back to the base-station text, as LBS_TYPE does.
		switch (deviceCurPoint.locationType) {
		case LBS_TYPE:
			locTypeResId = R.string.lbs_location;
			break;
		case GPS_TYPE:
			locTypeResId = R.string.gps_location;
			break;
		case WIFI_TYPE:
			locTypeResId = R.string.wifi_location;
			break;
		default:
			locTypeResId = R.string.lbs_location;
			break;	
		}
		tvDeviceLocType.setText(locTypeResId);
		String time ="";
		String week ="";
		// Turns the compact yyyyMMddHHmmss device time into a readable timestamp plus a weekday
		// name in the default locale; a parse failure leaves both strings empty.
		try {
			SimpleDateFormat formatIn = new SimpleDateFormat("yyyyMMddHHmmss");
			Date date = formatIn.parse(deviceCurPoint.devtime);
			SimpleDateFormat formatOut = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				time = formatOut.format(date);
			SimpleDateFormat weekFormat = new SimpleDateFormat("E");
			week = weekFormat.format(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		tvDeviceLocTime.setText(time);
		tvDeviceLocWeek.setText(week);
		// Example window: times A, A, A give needPushDw true and the window becomes A, A; times A,
		// A, B give false. Fewer than three entries always give false, and three failed parses
		// (three empty strings) count as equal.
		if(isAccurateMode){//精确模式下，仅当最近三次定位时间都相同时才发送定位指令
			historyTimes.add(time);
			if(historyTimes.size()<3){
				needPushDw = false;
			}else{
				String firsTime = historyTimes.get(0);
				String secondTime = historyTimes.get(1);
				String thirdTime = historyTimes.get(2);
				if(firsTime.equals(secondTime)&&firsTime.equals(thirdTime)){
					needPushDw = true;
				}else{
					needPushDw = false;
				}
				historyTimes.remove(0);
			}
		}else{
			needPushDw = true;
		}
		String path = CurDeviceInfo.getInstance().getHeadIconPath();
		final int sex =CurDeviceInfo.getInstance().getSex();
		if(!TextUtils.isEmpty(path)){
			BitmapCacheManager.getInstance(this).loadImage(path,new BitmapCacheManager.RetrieveBitmapListener() {
				@Override
				public void onBitmapRetrieve(Bitmap bitmap, String path) {
					if( bitmap != null ) {
						ivHeadIcon.setImageBitmap(bitmap);
					}else{
						if(sex==1){
							ivHeadIcon.setImageResource(R.drawable.ic_boy);
						}else{
							ivHeadIcon.setImageResource(R.drawable.ic_girl);
						}
					}
					// Rebuilds the marker after the image is set, so its icon shows the loaded
					// bitmap rather than the default taken below.
					setDeviceMarker(latLng);
				}
			});
		}else{
			if(sex==1){
				ivHeadIcon.setImageResource(R.drawable.ic_boy);
			}else{
				ivHeadIcon.setImageResource(R.drawable.ic_girl);
			}
		}
		// Runs at once with whatever ivHeadIcon shows now; when a path exists, the callback above
		// calls it again.
		setDeviceMarker(latLng);
	}
	
	/**
	 * Creates the marker on first use and afterwards moves it and refreshes its icon from
	 * deviceHeadLayout; the map then animates to the point at zoom 17.
	 */
	private void setDeviceMarker(LatLng latLng) {
		try{
		if(mDeviceMarker!=null){
			mDeviceMarker.setIcon(BitmapDescriptorFactory.fromView(deviceHeadLayout));
			mDeviceMarker.setPosition(latLng);
		}else{
			MarkerOptions option = new MarkerOptions().icon(BitmapDescriptorFactory.fromView(deviceHeadLayout)).position(latLng).anchor(0.5f, 0.5f);
			// The anchor 0.5, 0.5 centres the icon on the coordinate rather than placing its
			// bottom edge there.
			mDeviceMarker = (Marker)mBaiduMap.addOverlay(option);
		}
		}catch(Exception e){
			e.printStackTrace();
		}
		mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(latLng, 17.0f));
	}
	
	OnGetGeoCoderResultListener listener = new OnGetGeoCoderResultListener() {
		public void onGetGeoCodeResult( GeoCodeResult result ) {
		}
		public void onGetReverseGeoCodeResult( ReverseGeoCodeResult result ) {
			if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
				ReverseGeoCodeResult.AddressComponent addressComponent = result.getAddressDetail();
				tvDeviceLocAddress.setText(result.getAddress());
				long curTime = System.currentTimeMillis();
				// Weather is fetched when none is held or when more than 30 minutes have passed;
				// for example, a result 20 minutes after the last request only updates the
				// address.
				if(weatherBean == null  || (curTime - lastGetWeatherTime) > WEATHER_INTERVAL){
					getDeviceLocWeather(result.getLocation(),addressComponent.city);
					lastGetWeatherTime = curTime;
				}
			}else{
				tvDeviceLocAddress.setText(R.string.load_fail);
			}
		}
	};
	
	private void getDeviceLocWeather(LatLng ll,String cityName){
		// Requests the weather for the current day at the device's geocoded point and city.
		String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		NetWorkManager.getInstance().getWeather(ll.latitude, ll.longitude,cityName,date,new NetResult() {
			@Override
			public void onResult(int nTransId, int result, byte[] data) {
				if( data != null ){
					try {
						JSONObject jo = new JSONObject(new String(data));
						String retCode = jo.getString("retCode");
						if("0".equals(retCode)){
							weatherBean = HttpResultParser.paserWeatherBean(jo.getString("data"));
							if(weatherBean != null){
								List<WeatherBean.WeatherDeatil> list = weatherBean.weatherDataList;
								// An empty forecast leaves the old temperature and icon on screen.
								if(null != list && list.size() > 0){
									weatherDetail = list.get(0);
								}else{
									return;
								}
								// For example, low 3 and high 9 are shown as 3~9℃.
								String temperature = (weatherDetail.low)+"~" + (weatherDetail.high)+"℃";
								tvDeviceTemperature.setText(temperature);
								int drawbleId = getWeatherDrawble(weatherDetail.weather);
								// The icon is hidden when the description matches no known weather
								// term.
								if(drawbleId!=-1){
									ivDeviceTemperature.setImageResource(drawbleId);
								}else{
									ivDeviceTemperature.setVisibility(View.GONE);
								}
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
	 * Reads the battery level and position mode of the active device; a positioning type of 2
	 * (WIFI_TYPE) switches to accurate mode with 10 s polling, and any other value, or no value
	 * (default 1), gives 15 s.
	 */
	private void getDeviceQ(){
		NetWorkManager.getInstance().queryDeviceQ(mAck.sn,new NetResult() {
			@Override
			public void onResult(int nTransId, int result, byte[] data) {
				// Stays 0 on a null body, a bad code or a parse error, which shows "0%" with the
				// lowest battery icon.
				int elec = 0;
				if( data != null ) {
					try {
						JSONObject jo = new JSONObject(new String(data));
						if( jo != null ) {
							String retCode = jo.getString("retCode");
							String message = jo.getString("message");
							if( "0".equals(retCode)) {
								JSONObject dataJo = jo.getJSONObject("data");
								elec = dataJo.optInt("elec");
								curLocationType = dataJo.optInt("curPositionType",1);
								isAccurateMode = curLocationType==WIFI_TYPE?true:false ;
								if(isAccurateMode){
									deviceLocationRefreshTime = DEFAULT_ACCURATE_LOCATION_TIME;
								}else{
									deviceLocationRefreshTime = DEFAULT_COMMON_LOCATION_TIME;
								}
							}else{
								ToastUtils.showLong(MonitorActivity.this,message);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				tvDevicePower.setText(elec+"%");
				ivDevicePower.setImageResource(getPowerDrawble(elec));
			}
				
			});
	}
	
	/**
	 * Sends the command with the user id and serial number; the reply is only logged, and the
	 * position is still read by the query that follows in the same tick.
	 */
	private void pushDw(){
		List<HttpParam> params = new ArrayList<HttpParam>();
	    params.add(new HttpParam("userid",String.valueOf(mAck.userId)));
	    params.add(new HttpParam("sn", mAck.sn));
	    params.add(new HttpParam("serviceType", String.valueOf(13)));
	    params.add(new HttpParam("devicetype", String.valueOf(2)));
	    params.add(new HttpParam("command", "watch_dw"));
	    NetWorkManager.getInstance().locationDevice(params, new NetResult() {
			@Override
			public void onResult(int nTransId, int result, byte[] data) {
				if( data != null ) {
					try {
						JSONObject jo = new JSONObject(new String(data));
						String retCode = jo.getString("retCode");
						String message = jo.getString("message");
				        Log.e(TAG, "pushDw:===========================>"+("0".equals(retCode)?"成功":message));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	private void deviceRoutePlan(){
		// Route planning needs a device marker; the start is the phone's last known fix and
		// address.
		if(mDeviceMarker==null||tvDeviceLocAddress==null||mDeviceMarker.getPosition() == null){
			return;
		}
		Intent intent = new Intent(this, NaviRoutePlanActivity.class);
		Bundle data = new Bundle();
		data.putString("navigation_start_poi_name", "start");
		data.putString("navigation_start_poi_address", mAddress);
		data.putDouble("navigation_start_poi_lat", mLat);
		data.putDouble("navigation_start_poi_lon", mLon);
		
		data.putString("navigation_end_poi_name", "end");
		// The end address is whatever the address view shows, which may be the load-failure text
		// if reverse geocoding failed.
		String address = tvDeviceLocAddress.getText().toString();
		data.putString("navigation_end_poi_address", address);
		data.putDouble("navigation_end_poi_lat", mDeviceMarker.getPosition().latitude);
		data.putDouble("navigation_end_poi_lon", mDeviceMarker.getPosition().longitude);
		intent.putExtras(data);
		startActivity(intent);
	}
	
	private void initReceiver(){
		IntentFilter filter = new IntentFilter();
		filter.addAction("LvMeng_action_change_sn");
		filter.addAction("LvMeng_baby_info_change");
		filter.addAction("LvMeng_action_device_repair_fail");
		filter.addAction("LvMeng_action_device_repair_succ");
		// From API 33 the receiver is registered as not exported; on older versions, only senders
		// holding this package-specific permission can reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
	}
	
	private void unRegistReceiver(){
		unregisterReceiver(receiver);
	}
	
private class MonitorReceiver extends  BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only this action triggers work: it clears the weather so the next geocode refetches
			// it, drops the marker, and queries the new device's position.
			if ("LvMeng_action_change_sn".equals(action)) {
				weatherBean=null;
				if(mDeviceMarker!=null){
					mDeviceMarker.remove();
				}
				mDeviceMarker = null;
				getDeviceCurLocation();
			}else if("LvMeng_action_device_repair_fail".equals(action)){
				
			}else if("LvMeng_action_device_repair_succ".equals(action)){
				
			}
		}
}

	private MonitorReceiver receiver = new MonitorReceiver();

	@Override
	protected void onResume() {
		super.onResume();
		// The first tick runs 1 s after resuming and then keeps to deviceLocationRefreshTime.
		mApp.startLocation( false );
		mHandler.postDelayed(updateDevicePosition, 1000);
	}
	@Override
	protected void onPause() {
		super.onPause();
		mApp.stopLocation();
		// Removing the callbacks stops the chain of reposts; a request already in flight can still
		// update the views.
		mHandler.removeCallbacks(updateDevicePosition);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unRegistReceiver();
		// Null afterwards, so showCurPosition skips reverse geocoding for replies that arrive
		// late.
		mSearch.destroy();
		mSearch = null;
		mApp.unRegestMyLocationListenerHandler(mHandler);
	}
	
	private void initTitleBar() {
		((TextView)findViewById(R.id.title_tv)).setText(R.string.device_monitor);
		findViewById(R.id.left_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * Maps the battery percentage to five icons: (80,100], (60,80], (40,60], (20,40], and
	 * everything else, including 0, negatives and values above 100. For example, 85 selects
	 * power100 and 60 selects power50.
	 */
	private int getPowerDrawble(int powerNum){
		int resId;
		if(powerNum<=100 && powerNum >80){
			resId = R.drawable.power100;
		}else if(powerNum<=80 && powerNum >60){
			resId = R.drawable.power70;
		}else if(powerNum<=60 && powerNum >40){
			resId = R.drawable.power50;
		}else if(powerNum<=40 && powerNum >20){
			resId = R.drawable.power30;
		}else{
			resId = R.drawable.power10;
		}
		return resId;
	}
	
	/**
	 * Returns the drawable for a weather description, or -1 for an empty or unmatched one.
	 * Combined ranges are tested before single terms, and longer terms before the shorter terms
	 * they contain, so the first branch that matches wins.
	 */
	public int getWeatherDrawble(String string) {
		int drawableRes = -1;
		if (!TextUtils.isEmpty(string)) {
			if (string.contains("雷阵雨") && string.contains("冰雹")) {
				drawableRes = R.drawable.leizhenyu_bingbao;
			} else if (string.contains("小雨") && string.contains("中雨")) {
				drawableRes = R.drawable.xiaoyu_zhongyu;
			} else if (string.contains("中雨") && string.contains("大雨")) {
				drawableRes = R.drawable.zhongyu_dayu;
			}else if (string.contains("大雨") && string.contains("暴雨")) {
				drawableRes = R.drawable.dayu_baoyu;
			}else if (string.replace("大暴雨", "").contains("暴雨") && string.contains("大暴雨")) {
				drawableRes = R.drawable.baoyu_dabaoyu;
			}else if (string.replace("特大暴雨", "").contains("大暴雨") && string.contains("特大暴雨")) {
				drawableRes = R.drawable.dabaoyu_tedabaoyu;
			}else if (string.contains("小雪") && string.contains("中雪")) {
				drawableRes = R.drawable.xiaoxue_zhongxue;
			}else if (string.contains("中雪") && string.contains("大雪")) {
				drawableRes = R.drawable.zhongxue_daxue;
			}else if (string.contains("大雪") && string.contains("暴雪")) {
				drawableRes = R.drawable.daxue_baoxue;
			}
			
			else if (string.contains("雨夹雪")) {
				drawableRes = R.drawable.yujiaxue;
			}else if (string.contains("小雨")) {
				drawableRes = R.drawable.xiaoyu;
			} else if (string.contains("中雨")) {
				drawableRes = R.drawable.zhongyu;
			} else if (string.contains("大雨")) {
				drawableRes = R.drawable.dayu;
			} else if (string.replace("大暴雨", "").contains("暴雨")) {
				drawableRes = R.drawable.baoyu;
			} else if (string.replace("特大暴雨", "").contains("大暴雨")) {
				drawableRes = R.drawable.dabaoyu;
			} else if (string.contains("特大暴雨")) {
				drawableRes = R.drawable.tedabaoyu;
			} else if (string.contains("阵雪")) {
				drawableRes = R.drawable.zhenxue;
			} else if (string.contains("小雪")) {
				drawableRes = R.drawable.xiaoxue;
			} else if (string.contains("中雪")) {
				drawableRes = R.drawable.zhongxue;
			} else if (string.contains("大雪")) {
				drawableRes = R.drawable.daxue;
			} else if (string.contains("暴雪")) {
				drawableRes = R.drawable.baoxue;
			} else if (string.contains("雾")) {
				drawableRes = R.drawable.wu;
			} else if (string.contains("冻雨")) {
				drawableRes = R.drawable.dongyu;
			} else if (string.replace("强沙尘暴", "").contains("沙尘暴")) {
				drawableRes = R.drawable.shachenbao;
			} else if (string.contains("浮尘")) {
				drawableRes = R.drawable.fuchen;
			} else if (string.contains("扬沙")) {
				drawableRes = R.drawable.yangsha;
			} else if (string.contains("强沙尘暴")) {
				drawableRes = R.drawable.qiangshachenbao;
			} else if (string.contains("霾")) {
				drawableRes = R.drawable.wumai;
			} else if (string.contains("多云")) {
				drawableRes = R.drawable.duoyun;
			} else if (string.contains("雷阵雨")) {
				drawableRes = R.drawable.leizhenyu;
			} else if (string.contains("阵雨")) {
				drawableRes = R.drawable.zhenyu;
			} else if (string.contains("阴")) {
				drawableRes = R.drawable.yin;
			} else if (string.contains("晴")) {
				drawableRes = R.drawable.qing;
			}
		}
	return drawableRes;
	}
}
