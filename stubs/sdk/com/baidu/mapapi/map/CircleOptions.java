// Stand-in for Baidu Map SDK's CircleOptions: centre and radius of a Circle.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class CircleOptions extends OverlayOptions {
    private LatLng mCenter;
    private int mRadius;

    public CircleOptions center(LatLng center) {
        mCenter = center;
        return this;
    }

    public CircleOptions radius(int radius) {
        mRadius = radius;
        return this;
    }

    // 填充色只影响绘制，这里没有绘制
    public CircleOptions fillColor(int color) {
        return this;
    }

    @Override
    Overlay newOverlay() {
        return new Circle(mCenter, mRadius);
    }
}
