/*
 * Shows one alert message taken from intent extras: its text, time and address, and a marker at
 * its coordinates on a Baidu map zoomed to level 17. When no address comes with it, a reverse
 * geocode fills the address line and stores the result in the message's row. On opening, the
 * message is marked read in the local database and RESULT_OK is set for the caller. The map view's
 * lifecycle is forwarded from onResume, onPause and onDestroy, and the geocoder is destroyed there
 * if one was created.
 */
package com.quarirex.vbaby.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.quarirex.vbaby.BaseActivity;
import com.quarirex.vbaby.database.MsgDBOper;
import com.quarirex.vbaby.utils.MsgUtil;
import com.txtws.lvmeng.R;

/**
 * 消息详情：在地图上显示一条告警的位置, 查看后标为已读
 */
public class MsgDetailActivity extends BaseActivity {

	private MapView mMapView;
	private GeoCoder mSearch;
	private TextView tvAddress;
	/**
	 * Defaults to -1 when the intent carries no id.
	 */
	private int mId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg_detail);
		mId = getIntent().getIntExtra("id", -1);
		String type = getIntent().getStringExtra("type");
		String address = getIntent().getStringExtra("address");
		initTitleBar(type);

		((TextView) fView(R.id.msg_content_tv)).setText(getIntent().getStringExtra("content"));
		((TextView) fView(R.id.msg_time_tv)).setText(getIntent().getStringExtra("time"));
		tvAddress = (TextView) fView(R.id.msg_address_tv);
		tvAddress.setText(address);

		// lat and lng arrive as strings; Double.parseDouble throws on a missing or non-numeric
		// value, so both extras must be present and numeric.
		LatLng latLng = new LatLng(Double.parseDouble(getIntent().getStringExtra("lat")),
				Double.parseDouble(getIntent().getStringExtra("lng")));
		mMapView = (MapView) fView(R.id.mapview);
		BaiduMap baiduMap = mMapView.getMap();
		baiduMap.addOverlay(new MarkerOptions().position(latLng)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_fence_point)));
		baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngZoom(latLng, 17f));

		// 没有地址时用坐标查出地址, 并保存到消息里
		if (TextUtils.isEmpty(address)) {
			// The geocoder is created only when an address is needed, which is why onDestroy
			// checks it for null.
			mSearch = GeoCoder.newInstance();
			mSearch.setOnGetGeoCodeResultListener(geoCoderListener);
			mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(latLng));
		}

		// 标为已读
		MsgDBOper.getInstance(this).updataMsg(mId, 1);
		// Set at once, so any way of leaving the screen returns RESULT_OK.
		setResult(RESULT_OK);
	}

	private OnGetGeoCoderResultListener geoCoderListener = new OnGetGeoCoderResultListener() {

		// Only reverse lookups are requested, so the forward result callback has nothing to do.
		@Override
		public void onGetGeoCodeResult(GeoCodeResult result) {
		}

		@Override
		public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
			if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
				String addr = result.getAddress();
				tvAddress.setText(addr);
				MsgDBOper.getInstance(MsgDetailActivity.this).updataAddress(mId, addr);
			} else {
				// A failed lookup shows load_fail in the address line and saves nothing to the
				// database.
				tvAddress.setText(R.string.load_fail);
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();
		if (mSearch != null) {
			mSearch.destroy();
		}
	}

	private void initTitleBar(String type) {
		TextView tvTitle = (TextView) fView(R.id.title_tv);
		String title = null;
		// The category name is used only when categories have been loaded and the lookup is
		// non-empty; otherwise the generic detail title is shown.
		if (MsgUtil.categoryInfo != null) {
			title = MsgUtil.getMsgCategoryName(type, MsgUtil.categoryInfo);
		}
		if (TextUtils.isEmpty(title)) {
			tvTitle.setText(R.string.msg_detail);
		} else {
			tvTitle.setText(title);
		}
		fView(R.id.left_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
