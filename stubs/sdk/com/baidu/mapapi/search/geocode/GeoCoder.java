// Stand-in for Baidu Map SDK's GeoCoder: answers a reverse geocode, later on the main thread, with the
// nearest place of stubs/sdk/places.txt ("<城市><区县><名称>附近").
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.Places;
import com.baidu.mapapi.model.LatLng;

public class GeoCoder {
    private OnGetGeoCoderResultListener mListener;
    private boolean mDestroyed;

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        mListener = listener;
    }

    /**
     * Returns nothing, unlike Baidu's, which returns whether the request was sent.
     */
    public void reverseGeoCode(ReverseGeoCodeOption option) {
        if (mDestroyed) {
            throw new IllegalStateException("GeoCoder is destroyed");
        }
        final LatLng ll = option.mLocation;
        String[] nearest = null;
        double best = Double.MAX_VALUE;
        for (String[] p : Places.all()) {
            double dLat = Double.parseDouble(p[3]) - ll.latitude;
            double dLng = Double.parseDouble(p[4]) - ll.longitude;
            if (dLat * dLat + dLng * dLng < best) {
                best = dLat * dLat + dLng * dLng;
                nearest = p;
            }
        }
        final ReverseGeoCodeResult result = new ReverseGeoCodeResult(ll, nearest[1] + nearest[2] + nearest[0] + "附近", nearest[1]);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onGetReverseGeoCodeResult(result);
                }
            }
        });
    }

    public void destroy() {
        mDestroyed = true;
        mListener = null;
    }
}
