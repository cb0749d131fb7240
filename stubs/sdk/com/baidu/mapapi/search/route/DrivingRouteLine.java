// Stand-in for Baidu Map SDK's DrivingRouteLine: one driving route, here the straight line from start to end.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;

public class DrivingRouteLine {
    private final LatLng mStarting;
    private final LatLng mTerminal;
    private final int mDistance;

    DrivingRouteLine(LatLng starting, LatLng terminal, int distance) {
        mStarting = starting;
        mTerminal = terminal;
        mDistance = distance;
    }

    public LatLng getStarting() {
        return mStarting;
    }

    public LatLng getTerminal() {
        return mTerminal;
    }

    /** 路线长度，单位：米 */
    public int getDistance() {
        return mDistance;
    }
}
