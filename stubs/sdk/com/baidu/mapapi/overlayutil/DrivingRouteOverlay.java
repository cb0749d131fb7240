// Stand-in for Baidu Map SDK demo's DrivingRouteOverlay: puts a driving route on a BaiduMap as its line
// plus start and end markers, and fits the map to it.
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.route.DrivingRouteLine;

import java.util.Arrays;

public class DrivingRouteOverlay implements BaiduMap.OnMarkerClickListener {
    private BaiduMap mBaiduMap;
    private DrivingRouteLine mRouteLine;

    public DrivingRouteOverlay(BaiduMap baiduMap) {
        mBaiduMap = baiduMap;
    }

    public void setData(DrivingRouteLine line) {
        mRouteLine = line;
    }

    public void addToMap() {
        // Draws only a straight line from start to terminal; the Baidu demo overlay draws the
        // route's own step polylines.
        mBaiduMap.addOverlay(new PolylineOptions().points(Arrays.asList(mRouteLine.getStarting(), mRouteLine.getTerminal())));
        mBaiduMap.addOverlay(new MarkerOptions().position(mRouteLine.getStarting()).icon(getStartMarker()));
        mBaiduMap.addOverlay(new MarkerOptions().position(mRouteLine.getTerminal()).icon(getTerminalMarker()));
    }

    /** 以路线中点为中心，缩放到路线约占四个 256 像素瓦片宽 */
    public void zoomToSpan() {
        LatLng s = mRouteLine.getStarting();
        LatLng t = mRouteLine.getTerminal();
        LatLng center = new LatLng((s.latitude + t.latitude) / 2, (s.longitude + t.longitude) / 2);
        // Zoom here comes from the route distance alone; the demo fits the bounds of the drawn
        // overlays.
        double zoom = Math.log(4 * 40075016.0 / Math.max(mRouteLine.getDistance(), 1)) / Math.log(2);
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngZoom(center, (float) zoom));
    }

    /** 起点图标，子类可替换 */
    public BitmapDescriptor getStartMarker() {
        return null;
    }

    /** 终点图标，子类可替换 */
    public BitmapDescriptor getTerminalMarker() {
        return null;
    }

    // 路线上的标记点击不做处理
    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }
}
