// Stand-in for Baidu Map SDK's RoutePlanSearch: answers a driving search, later on the main thread, with
// one route: the straight line between the two nodes, its length by the haversine formula; two nodes at one
// point are too near (ST_EN_TOO_NEAR), as Baidu answers.
package com.baidu.mapapi.search.route;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.Collections;

public class RoutePlanSearch {
    private static final double EARTH_RADIUS = 6371000; // 米
    private OnGetRoutePlanResultListener mListener;

    public static RoutePlanSearch newInstance() {
        return new RoutePlanSearch();
    }

    public void setOnGetRoutePlanResultListener(OnGetRoutePlanResultListener listener) {
        mListener = listener;
    }

    /**
     * Returns nothing, unlike Baidu's, which returns whether the request was sent.
     */
    public void drivingSearch(DrivingRoutePlanOption option) {
        LatLng from = option.mFrom.mLocation;
        LatLng to = option.mTo.mLocation;
        double dLat = Math.toRadians(to.latitude - from.latitude);
        double dLng = Math.toRadians(to.longitude - from.longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(from.latitude))
                * Math.cos(Math.toRadians(to.latitude)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        int distance = (int) Math.round(2 * EARTH_RADIUS * Math.asin(Math.sqrt(a)));
        final DrivingRouteResult result = new DrivingRouteResult(
                Collections.singletonList(new DrivingRouteLine(from, to, distance)));
        if (distance == 0) {
            result.error = SearchResult.ERRORNO.ST_EN_TOO_NEAR;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onGetDrivingRouteResult(result);
                }
            }
        });
    }

    public void destroy() {
        mListener = null;
    }
}
