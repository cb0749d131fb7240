/*
 * Lets the user place or edit a circular alert area on a Baidu map and submit it to the server.
 * The intent extra "base_change_info" supplies the fence; comparing its fenceId with
 * SecureFenceListActivity.DEFAULT_FENCEID picks either the add request or the update request. Map
 * taps, place-search results, the device's track point and the phone's own location all go through
 * setOnMap. setOnMap moves a single marker and circle and starts a reverse geocode, whose result
 * fills the address label and the city used for place search. The seek bar sets the radius and the
 * two check boxes set the alert mode, and both are read back when the request parameters are
 * built.
 */
package com.quarirex.vbaby.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.Circle;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.quarirex.vbaby.App;
import com.quarirex.vbaby.BaseActivity;
import com.quarirex.vbaby.entity.DrivingTrackPointsAck;
import com.quarirex.vbaby.entity.FenceBaseInfo;
import com.quarirex.vbaby.entity.GpsPointInfo;
import com.quarirex.vbaby.entity.LocationInfo;
import com.quarirex.vbaby.networkmanager.HttpResultParser;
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
 * Acts as its own click listener for the buttons and as the map's tap listener, so a tap anywhere
 * on the map moves the fence centre.
 */
public class AddFenceActivity extends BaseActivity implements View.OnClickListener, BaiduMap.OnMapClickListener {

	private BaiduMap baiduMap;

	private MapView mapView;
	private BitmapDescriptor mBitmapDescriptor;
	/**
	 * Created together with mCircleOverlay on the first setOnMap call; both stay null until a
	 * point has been placed, and no request is sent while either is null.
	 */
	private Marker mMarkerOverlay;
	private Circle mCircleOverlay;
	protected LatLng mDeviceLatLng;

	private SeekBar radius_seekbar;
	private TextView tv_addFence_area_radius;
	private TextView tv_addFence_area;
	private EditText et_addFence_area;
	private ImageView iv_addr_search;

	private CheckBox cb_in;
	private CheckBox cb_out;

	/**
	 * Radius in metres, always seek bar progress plus MIN_RADIUS; for example, progress 200 gives
	 * 500.
	 */
	private int currProgress = 300;// +300米

	private App application;

	public static final int MIN_RADIUS = 300;

	/**
	 * Set only by a successful reverse geocode and passed to PoiSearchActivity, so it is null
	 * until an address has been resolved.
	 */
	private String search_city;

	private FenceBaseInfo info = new FenceBaseInfo();
	private GeoCoder mSearch;
	/**
	 * True only for a new fence, so the first location update centres the map once and later
	 * updates just refresh lat and lng.
	 */
	private boolean isFirstInit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addfence);
		initTitleBar();
		mapView = (MapView) findViewById(R.id.mapView);
		mapView.showZoomControls(false);
		baiduMap = mapView.getMap();
		baiduMap.setOnMapClickListener(this);
		// 定位服务监听
		application = (App) getApplication();
		// The handler stays registered until onDestroy, while location updates themselves run only
		// between onResume and onPause.
		application.regestMyLocationListenerHandler(mLocHandler);

		// Replaces the default-constructed field, so every later use of info reflects the fence
		// handed in by the caller.
		info = (FenceBaseInfo) getIntent().getSerializableExtra("base_change_info");

		radius_seekbar = (SeekBar) findViewById(R.id.radius_seekbar);
		tv_addFence_area_radius = (TextView) findViewById(R.id.tv_addFence_area_radius);
		tv_addFence_area_radius.setText(getString(R.string.addfence_radius, MIN_RADIUS));

		tv_addFence_area = (TextView) findViewById(R.id.tv_addFence_area);

		cb_in = (CheckBox) findViewById(R.id.cb_addfence_inarea);
		cb_out = (CheckBox) findViewById(R.id.cb_addfence_outarea);
		et_addFence_area = (EditText) findViewById(R.id.et_addFence_area);
		iv_addr_search = (ImageView) findViewById(R.id.addr_search_iv);

		mBitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.ic_fence_point);

		mSearch = GeoCoder.newInstance();
		mSearch.setOnGetGeoCodeResultListener(listener);
		setUpView();
		setListener();
	}

	private void setListener() {
		fView(R.id.btn_addFence_add_area).setOnClickListener(this);
		fView(R.id.ll_cb_in).setOnClickListener(this);
		fView(R.id.ll_cb_out).setOnClickListener(this);
		iv_addr_search.setOnClickListener(this);
		radius_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				// Converts progress back to metres and keeps the label and the drawn circle in
				// step with the value the request will send.
				currProgress = progress + MIN_RADIUS;

				tv_addFence_area_radius.setText(getString(R.string.addfence_radius, currProgress));
				changeCircleRadius(currProgress);

			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.addr_search_iv:
			Intent intent = new Intent(this, PoiSearchActivity.class);
			intent.putExtra("city", search_city);
			startActivityForResult(intent, 1);
			break;
		case R.id.ll_cb_in:
			if (cb_in.isChecked()) {
				cb_in.setChecked(false);
			} else {
				cb_in.setChecked(true);
			}
			break;
		case R.id.ll_cb_out:
			if (cb_out.isChecked()) {
				cb_out.setChecked(false);
			} else {
				cb_out.setChecked(true);
			}
			break;
		case R.id.btn_addFence_add_area:
			// A fenceId equal to the list's default marks a fence that does not exist on the
			// server yet.
			if (info.fenceId == SecureFenceListActivity.DEFAULT_FENCEID) {
				addSecureFence();
			} else {
				changeFence();
			}
			break;

		default:
			break;
		}
	}

	private void setUpView() {
		// The seek bar range starts at zero, so the stored radius is shifted down by MIN_RADIUS
		// before it is applied below; a radius of 500 becomes progress 200.
		currProgress = info.radius;
		tv_addFence_area_radius.setText(getString(R.string.addfence_radius, currProgress));
		et_addFence_area.setText(info.desc);
		// Mirrors getMindType in reverse; any other value leaves both boxes as the layout defines
		// them.
		switch (info.mindType) {
		case 0:// 0:到达或离开都提醒
			cb_in.setChecked(true);
			cb_out.setChecked(true);
			break;
		case 1:// 1:只在到达时提醒
			cb_in.setChecked(true);
			cb_out.setChecked(false);
			break;
		case 2:// 2:只在离开时提醒
			cb_out.setChecked(true);
			cb_in.setChecked(false);
			break;
		}

		radius_seekbar.setProgress(currProgress - MIN_RADIUS);

		if (info.fenceId == SecureFenceListActivity.DEFAULT_FENCEID) {
			isFirstInit = true;
		} else {
			isFirstInit = false;
			LatLng curLL = new LatLng(info.lat, info.lon);
			String address = info.baidu_address;
			// A stored address is shown directly; without one the label is filled later by the
			// reverse geocode listener.
			if (address == null) {
				try {
					mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(curLL));
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				tv_addFence_area.setText(address);
			}
			baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(curLL, 16));

			// setOnMap also starts a reverse geocode, so an existing fence with no stored address
			// is geocoded twice.
			setOnMap(curLL);

		}
	}

	protected void changeFence() {
		// The user's name for the area is required, while the address label text is sent as is,
		// even if it is still empty.
		final String addressName = et_addFence_area.getText().toString();
		final String address = tv_addFence_area.getText().toString();
		if (TextUtils.isEmpty(addressName)) {
			ToastUtils.showLong(AddFenceActivity.this, R.string.addfence_area_cannot_be_null);
		} else if (mMarkerOverlay == null || mCircleOverlay == null) {
		} else {
			int mindType = getMindType();
			if (mindType == -1) {
				ToastUtils.showLong(AddFenceActivity.this, R.string.addfence_atleast_one);
			} else {
				List<HttpParam> params = getHttpParams(addressName, address, mindType);
				// Only updates carry the fenceId, and it tells the server which fence to
				// overwrite; the shared parameters come from getHttpParams.
				params.add(new HttpParam("fenceId", String.valueOf(info.fenceId)));
				CommonHelper.showProgress(this, getString(R.string.fs_upding_area));
				NetWorkManager.getInstance().updateFence(params, new NetResult() {

					@Override
					public void onResult(int callingId, int reNet, byte[] data) {
						// The progress dialog is closed before the reply is checked, so it goes
						// away on success, on server error and on a missing reply.
						CommonHelper.closeProgress();
						if (data != null) {
							try {
								JSONObject obj = new JSONObject(new String(data));
								int retCode = obj.getInt("retCode");
								// Only a zero retCode closes the screen with RESULT_OK so the
								// caller can refresh; other codes leave the screen open.
								if (retCode == 0) {
									setResult(RESULT_OK);
									finish();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							ToastUtils.showLong(AddFenceActivity.this, R.string.request_error);
						}
					}
				});
			}
		}
	}

	/**
	 * Reads the centre from the marker and the radius from the circle rather than from
	 * currProgress, so callers must first make sure both overlays exist.
	 */
	private List<HttpParam> getHttpParams(final String addressName, final String address, int mindType) {
		LatLng curLL = mMarkerOverlay.getPosition();
		List<HttpParam> params = new ArrayList<HttpParam>();
		params.add(new HttpParam("fenceType", "0"));// 0，圆形围栏，1，TODO 多边形围栏
		params.add(new HttpParam("source", "2"));
		params.add(new HttpParam("desc", addressName));
		params.add(new HttpParam("mindType", String.valueOf(mindType)));
		params.add(new HttpParam("lon", String.valueOf(curLL.longitude)));
		params.add(new HttpParam("lat", String.valueOf(curLL.latitude)));
		params.add(new HttpParam("radius", String.valueOf(mCircleOverlay.getRadius())));
		// The device serial comes from mAck, which this class reads but never assigns.
		params.add(new HttpParam("sn", mAck.sn));
		params.add(new HttpParam("timeType", "0"));// 每天
		params.add(new HttpParam("mapType", "0"));// baidu 0; google 1
		params.add(new HttpParam("baiduAddress", address));
		return params;
	}

	protected void addSecureFence() {

		final String addressName = et_addFence_area.getText().toString();
		final String address = tv_addFence_area.getText().toString();
		if (TextUtils.isEmpty(addressName)) {
			ToastUtils.showLong(getApplicationContext(), R.string.addfence_area_cannot_be_null);
		} else if (mMarkerOverlay == null || mCircleOverlay == null) {
		} else {
			int mindType = getMindType();
			if (mindType == -1) {
				ToastUtils.showLong(getApplicationContext(), R.string.addfence_atleast_one);
			} else {
				List<HttpParam> params = getHttpParams(addressName, address, mindType);

				CommonHelper.showProgress(this, getString(R.string.fs_adding_area));
				// On success the server's "data" value becomes the new fence id; a non-zero
				// retCode shows the server's message; a missing reply or bad JSON falls through to
				// the generic failure toast.
				NetWorkManager.getInstance().addfence(params, new NetResult() {

					@Override
					public void onResult(int callingId, int reNet, byte[] data) {
						CommonHelper.closeProgress();
						if (data != null) {
							try {
								JSONObject obj = new JSONObject(new String(data));
								int retCode = obj.getInt("retCode");
								if (retCode == 0) {
									info.fenceId = obj.getInt("data");
									setResult(RESULT_OK);
									finish();
									return;
								} else {
									String message = obj.getString("message");
									Toast.makeText(AddFenceActivity.this, message, Toast.LENGTH_SHORT).show();
									return;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						Toast.makeText(AddFenceActivity.this, R.string.fs_add_area_fail, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	}

	/**
	 * Maps the two boxes to the server code: both checked gives 0, arrival only gives 1, leaving
	 * only gives 2, and neither gives -1, which callers reject before sending.
	 */
	private int getMindType() {
		int mindType = -1;
		if (cb_in.isChecked() && cb_out.isChecked()) {
			mindType = 0;
		} else if (cb_in.isChecked()) {
			mindType = 1;
		} else if (cb_out.isChecked()) {
			mindType = 2;
		}
		return mindType;
	}

	/**
	 * Last phone location from the location handler, used as the fallback centre when the device
	 * track yields no point.
	 */
	private double lat;
	private double lng;

	/**
	 * The city, address and radius arguments are not used; only the coordinates are kept.
	 */
	protected void updateLocation(double lat, double lon, String city, String addr, float radius) {
		this.lat = lat;
		this.lng = lon;
		if (isFirstInit) {
			isFirstInit = false;
			getCurDeviceLatlng();
		}
	}

	private void getCurDeviceLatlng() {
		// Prefers the device's position from its drive track and falls back to the phone's own
		// coordinates when the reply is empty, unparsable or has no points.
		NetWorkManager.getInstance().queryDriveTrack(mAck.sn, new NetResult() {
			@Override
			public void onResult(int callingId, int reNet, byte[] data) {
				if (data != null) {
					DrivingTrackPointsAck info = HttpResultParser.paserDrivingTrackPoint(new String(data));
					if (info != null && info.driveTrackPoints.size() > 0) {
						// The first element of the returned list is taken as the device's current
						// position.
						GpsPointInfo lastPointInfo = info.driveTrackPoints.get(0);
						LatLng curLL = new LatLng(lastPointInfo.lat, lastPointInfo.lng);
						// The reply can arrive after the map has gone, hence the null checks
						// before touching baiduMap.
						if (baiduMap != null) {
							baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(curLL, 16));
							setOnMap(curLL);
						}
						return;
					}
				}
				// 历史轨迹无效则默认当前位置
				if (baiduMap != null) {
					LatLng curLL = new LatLng(lat, lng);
					baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(curLL, 16));
					setOnMap(curLL);
				}

			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
		// Location is started here and stopped in onPause, so updateLocation only fires while the
		// screen is visible.
		application.startLocation(false);// 开始定位
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
		application.stopLocation();
	}

	@Override
	protected void onDestroy() {
		// Closes any dialog left open by a request whose reply never arrived before the activity
		// goes away.
		CommonHelper.closeProgress();
		super.onDestroy();
		mSearch.destroy();
		application.unRegestMyLocationListenerHandler(mLocHandler);
		mapView.onDestroy();
	}

	private void setOnMap(LatLng ll) {

		try {
			// Every new centre triggers a reverse geocode; a failure to start one is logged and
			// the overlays are still moved.
			mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(ll));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The overlays are built once with the current radius and then only moved, so the map
		// never shows more than one fence.
		if (mCircleOverlay == null) {
			CircleOptions circleOptions = new CircleOptions().center(ll).radius(currProgress).fillColor(0x99c4e2ee);
			MarkerOptions clickMarker = new MarkerOptions().position(ll).icon(mBitmapDescriptor).anchor(0.5f, 0.5f);

			mCircleOverlay = (Circle) baiduMap.addOverlay(circleOptions);
			mMarkerOverlay = (Marker) baiduMap.addOverlay(clickMarker);
		}
		mCircleOverlay.setCenter(ll);
		mMarkerOverlay.setPosition(ll);
	}

	/**
	 * Called on every seek bar change; before any point is placed only currProgress changes, and
	 * the circle picks up that value when it is created.
	 */
	private void changeCircleRadius(int currProgress) {
		if (mCircleOverlay != null) {
			mCircleOverlay.setRadius(currProgress);
		}
	}

	@Override
	public void onMapClick(LatLng latLng) {
		setOnMap(latLng);
	}

	@Override
	public boolean onMapPoiClick(MapPoi mapPoi) {
		// Returning false leaves taps on map POIs to the map's default handling; they do not move
		// the fence.
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request code is not checked, so any RESULT_OK reply is taken as a chosen place; a
		// missing coordinate defaults to 0.
		if (resultCode == RESULT_OK) {
			double lat = data.getDoubleExtra("lat", 0);
			double lng = data.getDoubleExtra("lng", 0);
			LatLng curLL = new LatLng(lat, lng);
			baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(curLL, 16));
			setOnMap(curLL);
		}
	}

	Handler mLocHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == App.ACTION_LOCATION_CHANGE) {
				LocationInfo info = (LocationInfo) msg.obj;
				updateLocation(info.lat, info.lon, info.city, info.addr, info.radius);
			}
		}
	};

	OnGetGeoCoderResultListener listener = new OnGetGeoCoderResultListener() {
		// 地址解析异步方法
		@Override
		public void onGetGeoCodeResult(GeoCodeResult arg0) {
		}

		@Override
		public void onGetReverseGeoCodeResult(ReverseGeoCodeResult res) {
			// Failed or empty lookups are ignored, so the label keeps its previous text and
			// search_city keeps its previous value.
			if (res == null || res.error != SearchResult.ERRORNO.NO_ERROR) {
				return;
			} else {
				String areaAddress = res.getAddress();
				ReverseGeoCodeResult.AddressComponent addressDetail = res.getAddressDetail();
				tv_addFence_area.setText(areaAddress);
				search_city = addressDetail.city;
			}
		}

	};

	private void initTitleBar() {
		((TextView) findViewById(R.id.title_tv)).setText(R.string.add_fence_addarea);
		// Closes without calling setResult, so the caller receives the default result code and
		// does not treat the fence as saved.
		findViewById(R.id.left_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				AddFenceActivity.this.finish();
			}
		});
	}
}
