// Stand-in for Baidu Map SDK's PolylineOptions: the points of a Polyline.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public class PolylineOptions extends OverlayOptions {
    private List<LatLng> mPoints;

    /**
     * Any list is kept here, even null or a single point, unlike Baidu, which throws
     * IllegalArgumentException for fewer than two points.
     */
    public PolylineOptions points(List<LatLng> points) {
        mPoints = points;
        return this;
    }

    // 线宽和颜色只影响绘制，这里没有绘制
    public PolylineOptions width(int width) {
        return this;
    }

    public PolylineOptions color(int color) {
        return this;
    }

    @Override
    Overlay newOverlay() {
        return new Polyline(mPoints);
    }
}
