/*
 * Shows a driving route on a map between a start and an end point taken from the launching
 * Intent's extras, and hands off to Baidu turn-by-turn navigation. onCreate reads the two points
 * and prepares a folder on external storage. It initializes the navigation engine only when that
 * folder is available, then starts a driving search with the current policy.
 * onGetDrivingRouteResult draws the first route line and clears routePlanFail, and the navigate
 * button is refused until that happens. Picking a mode in the dialog changes both the search
 * policy and the integer preference given to the navigator, then searches again.
 */
package com.quarirex.vbaby.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.DrivingRouteOverlay;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.route.BikingRouteResult;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption.DrivingPolicy;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.baidu.navisdk.adapter.BNRoutePlanNode;
import com.baidu.navisdk.adapter.BaiduNaviManager;
import com.baidu.navisdk.adapter.BaiduNaviManager.NaviInitListener;
import com.baidu.navisdk.adapter.BaiduNaviManager.RoutePlanListener;
import com.quarirex.vbaby.BaseActivity;
import com.quarirex.vbaby.utils.CommonHelper;
import com.quarirex.vbaby.utils.ToastUtils;
import com.txtws.lvmeng.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 集成导航功能
 * 
 */
public class NaviRoutePlanActivity extends BaseActivity implements
		OnClickListener, OnGetRoutePlanResultListener {

	private static final String TAG = "NaviRoutePlanActivity";

	private String startName;
	private String startAddr;
	private double startLat;
	private double startLon;

	private String endName;
	private String endAddr;
	private double endLat;
	private double endLon;

	private static final String APP_FOLDER_NAME = "BNSDK_HY";

	private String mSDCardPath = null;
	public static final String ROUTE_PLAN_NODE = "routePlanNode";
	/**
	 * Preference code handed to launchNavigator, kept in step with mPolicy by the mode dialog; the
	 * default pair (1, ECAR_TIME_FIRST) matches the "recommend" item.
	 */
	private int mRoutePlanPreference = 1;
	private DrivingPolicy mPolicy = DrivingPolicy.ECAR_TIME_FIRST;

	MapView mMapView = null;
	BaiduMap mBaidumap = null;

	RoutePlanSearch mSearch = null;
	Button mBtnNavi;

	Button right_btn;

	/**
	 * Starts true and is cleared only by a successful driving search; startNavi shows a toast and
	 * returns while it is true.
	 */
	private boolean routePlanFail = true;

	@Override
	public void onCreate(Bundle savedInstance) {

		super.onCreate(savedInstance);

		setContentView(R.layout.activity_navi_routeplan);

		initTitleBar();

		mMapView = (MapView) findViewById(R.id.mapview);
		mMapView.showZoomControls(false);

		mBaidumap = mMapView.getMap();

		right_btn = (Button) findViewById(R.id.right_btn);

		right_btn.setText(R.string.route_mode_recommend);
		right_btn.setVisibility(View.VISIBLE);
		right_btn.setTextColor(Color.WHITE);
		right_btn.setOnClickListener(this);

		findViewById(R.id.navi_btn).setOnClickListener(this);

		// The activity must be started with extras, or the reads below throw on a null Bundle; a
		// missing coordinate key reads as 0.0.
		Bundle data = getIntent().getExtras();

		startName = data.getString("navigation_start_poi_name");
		startAddr = data.getString("navigation_start_poi_address");
		startLat = data.getDouble("navigation_start_poi_lat");
		startLon = data.getDouble("navigation_start_poi_lon");
		Log.d(TAG, "startName:" + startName + "--,startAddr:" + startAddr
				+ "--,startLat:" + startLat + "--,startLon:" + startLon);

		endName = data.getString("navigation_end_poi_name");
		endAddr = data.getString("navigation_end_poi_address");
		endLat = data.getDouble("navigation_end_poi_lat");
		endLon = data.getDouble("navigation_end_poi_lon");
		Log.d(TAG, "endName:" + endName + "--,endAddr:" + endAddr
				+ "--,endLat:" + endLat + "--,endLon:" + endLon);

		// Without a mounted external storage folder the navigation engine is never initialized,
		// but the map search below still runs.
		if (initDirs()) {
			initNavi();
		}

		// The search object and its listener must exist before startCalcRoute, which issues the
		// first request straight away.
		mSearch = RoutePlanSearch.newInstance();
		mSearch.setOnGetRoutePlanResultListener(this);
		startCalcRoute(mPolicy);

	}

	/**
	 * Builds a new dialog on each call. Each item sets the search policy, the navigator
	 * preference, the button label, searches again and dismisses. Items 3 and 5 both search
	 * time-first but pass 2 and 1 to the navigator.
	 */
	private void initRouteModeChoiseList() {

		View view = getLayoutInflater().inflate(R.layout.route_mode_choise_item,
				null);
		final AlertDialog builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
				.setView(view).create();
		
		view.findViewById(R.id.item1).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mPolicy = DrivingPolicy.ECAR_AVOID_JAM;
						mRoutePlanPreference = 16;
						right_btn.setText(R.string.route_mode_avoidtafficjam);
						startCalcRoute(mPolicy);
						builder.dismiss();

					}
				});
		
		view.findViewById(R.id.item2).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mPolicy = DrivingPolicy.ECAR_DIS_FIRST;
						mRoutePlanPreference = 4;
						right_btn.setText(R.string.route_mode_mindist);
						startCalcRoute(mPolicy);
						builder.dismiss();

					}
				});
		
		view.findViewById(R.id.item3).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mPolicy = DrivingPolicy.ECAR_TIME_FIRST;
						mRoutePlanPreference = 2;
						right_btn.setText(R.string.route_mode_mintime);
						startCalcRoute(mPolicy);
						builder.dismiss();

					}
				});
		
		view.findViewById(R.id.item4).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mPolicy = DrivingPolicy.ECAR_FEE_FIRST;
						mRoutePlanPreference = 8;
						right_btn.setText(R.string.route_mode_mintoll);
						startCalcRoute(mPolicy);
						builder.dismiss();

					}
				});
		
		view.findViewById(R.id.item5).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mPolicy = DrivingPolicy.ECAR_TIME_FIRST;
						mRoutePlanPreference = 1;
						right_btn.setText(R.string.route_mode_recommend);
						startCalcRoute(mPolicy);
						builder.dismiss();

					}
				});
		
		builder.show();
		
	}

	/**
	 * Returns true only if external storage is mounted and the app folder already exists or was
	 * just created; the result of mkdir is judged by testing exists() again.
	 */
	private boolean initDirs() {
		boolean initDirsFlag = false;
		mSDCardPath = getSdcardDir();
		if (mSDCardPath == null) {
			return false;
		}
		File f = new File(mSDCardPath, APP_FOLDER_NAME);
		if (!f.exists()) {
			try {
				f.mkdir();

				initDirsFlag = f.exists();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			initDirsFlag = true;
		}

		return initDirsFlag;
	}

	/**
	 * Returns the external storage root only when its state is MEDIA_MOUNTED, otherwise null,
	 * which makes initDirs fail.
	 */
	private String getSdcardDir() {
		if (Environment.getExternalStorageState().equalsIgnoreCase(
				Environment.MEDIA_MOUNTED)) {
			return Environment.getExternalStorageDirectory().toString();
		}
		return null;
	}

	/**
	 * Holds the last key-check message from the navigation engine; it is only written and logged.
	 */
	String authinfo = null;

	/**
	 * Uses mSDCardPath and APP_FOLDER_NAME, so initDirs must succeed first; a status of 0 from
	 * onAuthResult is treated as a passed key check, and no TTS callback is given.
	 */
	private void initNavi() {

		BaiduNaviManager.getInstance().init(this, mSDCardPath, APP_FOLDER_NAME,
				new NaviInitListener() {

					@Override
					public void onAuthResult(int status, String msg) {
						if (0 == status) {
							authinfo = "key校验成功!";
						} else {
							authinfo = "key校验失败, " + msg;
						}
						Log.i(TAG, authinfo);
					}

					@Override
					public void initSuccess() {
						Log.i(TAG, "百度导航引擎初始化成功");
					}

					@Override
					public void initStart() {
						Log.i(TAG, "百度导航引擎初始化开始");
					}

					@Override
					public void initFailed() {
						Log.i(TAG, "百度导航引擎初始化失败");
					}

				}, null // mTTSCallback
		);

	}

	@Override
	public void onPause() {
		super.onPause();
		mMapView.onPause();

		// Closes any spinner left open by a pending search or navigation launch while the screen
		// is hidden.
		CommonHelper.closeProgress();

	}

	@Override
	public void onResume() {
		super.onResume();
		mMapView.onResume();

	}

	@Override
	public void onDestroy() {
		CommonHelper.closeProgress();

		super.onDestroy();
		// Both the search and the map view are released here, after the superclass teardown.
		mSearch.destroy();
		mMapView.onDestroy();

	}

	/**
	 * Clears the previous route overlay before searching. The spinner shown here is closed in
	 * onGetDrivingRouteResult.
	 */
	private void startCalcRoute(DrivingPolicy policy) {

		mBaidumap.clear();

		LatLng gaodeSt = new LatLng(startLat, startLon);
		PlanNode stNode = PlanNode.withLocation(gaodeSt);
		LatLng gaodeEn = new LatLng(endLat, endLon);
		PlanNode enNode = PlanNode.withLocation(gaodeEn);

		CommonHelper.showProgress(this, getString(R.string.isLoading));

		mSearch.drivingSearch((new DrivingRoutePlanOption()).from(stNode)
				.to(enNode).policy(policy));

	}

	/**
	 * Takes the navigator preference, not the DrivingPolicy. BNRoutePlanNode takes longitude
	 * before latitude, unlike LatLng in startCalcRoute, and the points are labelled GCJ02.
	 */
	private void startNavi(int RoutePlanPreference) {
		if (routePlanFail) {
			Toast.makeText(this, R.string.please_compute_route,
					Toast.LENGTH_LONG).show();
			return;
		}
		CommonHelper.showProgress(this, getString(R.string.isLoading));
		BNRoutePlanNode sNode = new BNRoutePlanNode(startLon, startLat,
				startAddr, null, BNRoutePlanNode.CoordinateType.GCJ02);
		BNRoutePlanNode eNode = new BNRoutePlanNode(endLon, endLat, endAddr,
				null, BNRoutePlanNode.CoordinateType.GCJ02);

		if (sNode != null && eNode != null) {
			List<BNRoutePlanNode> list = new ArrayList<BNRoutePlanNode>();
			list.add(sNode);
			list.add(eNode);
			BaiduNaviManager.getInstance().launchNavigator(this, list,
					RoutePlanPreference, true, new DemoRoutePlanListener(sNode));
		}
	}

	/**
	 * Keeps the start node so it can be forwarded to BNavigatorActivity under ROUTE_PLAN_NODE once
	 * the engine has a route.
	 */
	public class DemoRoutePlanListener implements RoutePlanListener {

		private BNRoutePlanNode mBNRoutePlanNode = null;

		public DemoRoutePlanListener(BNRoutePlanNode node) {
			mBNRoutePlanNode = node;
		}

		@Override
		public void onJumpToNavigator() {
			Intent intent = new Intent(NaviRoutePlanActivity.this,
					BNavigatorActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable(ROUTE_PLAN_NODE,
					mBNRoutePlanNode);
			intent.putExtras(bundle);
			startActivity(intent);
			// Closes the spinner opened in startNavi; onRoutePlanFailed closes it as well before
			// showing its message.
			CommonHelper.closeProgress();
		}

		@Override
		public void onRoutePlanFailed() {
			CommonHelper.closeProgress();
			ToastUtils.showLong(NaviRoutePlanActivity.this,
					R.string.route_plan_fialed);

		}
	}

	@Override
	public void onClick(View v) {
		// navi_btn launches navigation with the current preference; right_btn opens the route mode
		// dialog.
		switch (v.getId()) {

		case R.id.navi_btn:
			startNavi(mRoutePlanPreference);

			break;

		case R.id.right_btn:
			initRouteModeChoiseList();
			break;

		default:
			break;

		}

	}

	/**
	 * Left empty because only driving searches are ever issued; the transit and walking callbacks
	 * below are also empty.
	 */
	@Override
	public void onGetBikingRouteResult(BikingRouteResult arg0) {

	}

	@Override
	public void onGetDrivingRouteResult(DrivingRouteResult result) {
		// The spinner is closed before any check, so it goes away on failure as well.
		CommonHelper.closeProgress();
		// A null result or any error code counts as failure: a toast is shown and navigation stays
		// blocked.
		if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
			Toast.makeText(this, "抱歉，未找到结果", Toast.LENGTH_SHORT).show();
			routePlanFail = true;
			return;
		}

		if (result.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) {
			routePlanFail = true;
		}
		if (result.error == SearchResult.ERRORNO.NO_ERROR) {
			// Only the first of the returned route lines is drawn. The overlay also becomes the
			// marker click listener, and the map zooms to fit the route.
			routePlanFail = false;
			DrivingRouteOverlay overlay = new MyDrivingRouteOverlay(mBaidumap);
			mBaidumap.setOnMarkerClickListener(overlay);
			overlay.setData(result.getRouteLines().get(0));
			overlay.addToMap();
			overlay.zoomToSpan();

		}
	}

	@Override
	public void onGetTransitRouteResult(TransitRouteResult arg0) {

	}

	@Override
	public void onGetWalkingRouteResult(WalkingRouteResult arg0) {

	}

	/**
	 * Sets the title text and makes the back button finish this activity.
	 */
	private void initTitleBar() {

		((TextView) findViewById(R.id.title_tv))
				.setText(R.string.onekey_navigation);

		findViewById(R.id.left_back_btn).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						finish();

					}
				});
	}

	/**
	 * Driving route overlay that only replaces the start and end marker icons with the app's own
	 * drawables.
	 */
	private class MyDrivingRouteOverlay extends DrivingRouteOverlay {

		public MyDrivingRouteOverlay(BaiduMap baiduMap) {
			super(baiduMap);
		}

		@Override
		public BitmapDescriptor getStartMarker() {

			return BitmapDescriptorFactory
					.fromResource(R.drawable.point_start_b);

		}

		@Override
		public BitmapDescriptor getTerminalMarker() {
			return BitmapDescriptorFactory.fromResource(R.drawable.point_end_b);

		}
	}

}
