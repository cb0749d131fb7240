// Stand-in for Baidu Location SDK's LocationClient: delivers the phone's position to its listeners on the
// main thread when started, then every scanSpan ms while started. The position is the system property
// vbaby.location ("lat,lng,city,addr"), or else the first place of stubs/sdk/places.txt.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.Places;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {
    private LocationClientOption mOption = new LocationClientOption();
    private List<BDLocationListener> mListeners = new CopyOnWriteArrayList<BDLocationListener>();
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mStarted;

    private Runnable mLocate = new Runnable() {
        @Override
        public void run() {
            BDLocation location = readLocation();
            for (BDLocationListener listener : mListeners) {
                listener.onReceiveLocation(location);
            }
            if (mStarted && mOption.mScanSpan >= 1000) {
                mHandler.postDelayed(this, mOption.mScanSpan);
            }
        }
    };

    /**
     * The context is ignored in this stub, unlike the Baidu SDK, whose client needs it to run its
     * location service.
     */
    public LocationClient(Context context) {
    }

    public void setLocOption(LocationClientOption option) {
        mOption = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        mListeners.add(listener);
    }

    public void start() {
        mStarted = true;
        mHandler.post(mLocate);
    }

    public void stop() {
        mStarted = false;
        mHandler.removeCallbacks(mLocate);
    }

    public boolean isStarted() {
        return mStarted;
    }

    private BDLocation readLocation() {
        String setting = System.getProperty("vbaby.location");
        String[] v;
        if (setting != null) {
            v = setting.split(",");
        } else {
            String[] p = Places.all().get(0);
            v = new String[] {p[3], p[4], p[1], p[1] + p[2] + p[0]};
        }
        boolean withAddress = mOption.mIsNeedAddress;
        return new BDLocation(Double.parseDouble(v[0]), Double.parseDouble(v[1]), withAddress ? v[2] : null, withAddress ? v[3] : null);
    }
}
