// Stand-in for Baidu Map SDK's BaiduMap: nothing is drawn; it keeps the overlays, info window, my-location
// data, map status and listeners given to it, so the code and tests can read them back.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    List<Overlay> mOverlays = new ArrayList<Overlay>();
    private MapStatus mMapStatus = new MapStatus(null, 12f);
    private InfoWindow mInfoWindow;
    private MyLocationData mMyLocationData;
    private boolean mMyLocationEnabled;
    private UiSettings mUiSettings = new UiSettings();
    private OnMapClickListener mOnMapClickListener;
    private OnMarkerClickListener mOnMarkerClickListener;

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);

        boolean onMapPoiClick(MapPoi mapPoi);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.newOverlay();
        overlay.mMap = this;
        mOverlays.add(overlay);
        return overlay;
    }

    public List<Overlay> getOverlays() {
        return mOverlays;
    }

    /** 清除所有覆盖物和信息窗 */
    public void clear() {
        mOverlays.clear();
        mInfoWindow = null;
    }

    public void setMapStatus(MapStatusUpdate update) {
        mMapStatus = update.applyTo(mMapStatus);
    }

    // 没有动画：直接到达新状态
    public void animateMapStatus(MapStatusUpdate update) {
        setMapStatus(update);
    }

    public MapStatus getMapStatus() {
        return mMapStatus;
    }

    public void showInfoWindow(InfoWindow infoWindow) {
        mInfoWindow = infoWindow;
    }

    public void hideInfoWindow() {
        mInfoWindow = null;
    }

    public InfoWindow getInfoWindow() {
        return mInfoWindow;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    public void setMyLocationData(MyLocationData data) {
        mMyLocationData = data;
    }

    public MyLocationData getMyLocationData() {
        return mMyLocationData;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public OnMapClickListener getOnMapClickListener() {
        return mOnMapClickListener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public OnMarkerClickListener getOnMarkerClickListener() {
        return mOnMarkerClickListener;
    }
}
