package com.quarirex.vbaby;

import android.app.Application;
import android.os.Handler;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.quarirex.vbaby.entity.LocationInfo;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the one Baidu location client for the process and sends each usable fix to every
 * registered Handler.
 */
public class App extends Application {
    public static final String TAG = "Application";
    public LocationClient mLocationClient;
    public MyLocationListener mMyLocationListener;
    public LocationInfo myLocationInfo;
    Object mLock = new Object();
    boolean isOneTimes;

    public static final int ACTION_LOCATION_CHANGE = 6666;
    /**
     * Copy-on-write, so handlers added or removed on other threads never disturb the loop that
     * notifies them in onReceiveLocation.
     */
    private CopyOnWriteArrayList<Handler> locationListenerHandler = new CopyOnWriteArrayList<Handler>();

    @Override
    public void onCreate() {
        super.onCreate();
        SDKInitializer.initialize(this);
        mLocationClient = new LocationClient(getApplicationContext());
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setCoorType("bd09ll");
        int span = 1000;
        option.setOpenGps(true);
        // With a 1000 ms span the client keeps reporting about once a second until it is stopped.
        option.setScanSpan(span);
        option.setIsNeedAddress(true);
        mLocationClient.setLocOption(option);
        mMyLocationListener = new MyLocationListener();
        mLocationClient.registerLocationListener(mMyLocationListener); //注册监听函数
    }

    /**
     * With isOneTimes true, the first fix that has a city stops the client. Calling again while it
     * runs only changes the flag.
     */
    public void startLocation(boolean isOneTimes) {
        synchronized (mLock) {
            this.isOneTimes = isOneTimes;
            if (!mLocationClient.isStarted()) {
                mLocationClient.start();
            }
        }
    }

    public void stopLocation() {
        synchronized (mLock) {
            isOneTimes = false;
            if (mLocationClient.isStarted()) {
                mLocationClient.stop();
            }
        }
    }

    public void regestMyLocationListenerHandler(Handler handler) {
        locationListenerHandler.add(handler);
    }

    public void unRegestMyLocationListenerHandler(Handler handler) {
        locationListenerHandler.remove(handler);
    }


    public class MyLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            // Fixes without a city are dropped, so handlers hear nothing and a one-time request
            // keeps running.
            if (location != null && location.getCity() != null) {
                synchronized (mLock) {
                    // Created on the first usable fix and then updated in place, so every message
                    // carries this same object.
                    if (myLocationInfo == null) {
                        myLocationInfo = new LocationInfo();
                    }
                    myLocationInfo.city = location.getCity();
                    myLocationInfo.addr = location.getAddrStr();
                    myLocationInfo.radius = location.getRadius();
                    myLocationInfo.lat = location.getLatitude();
                    myLocationInfo.lon = location.getLongitude();

                    for (Iterator<Handler> iterator = locationListenerHandler.iterator(); iterator.hasNext(); ) {
                        Handler handler = iterator.next();
                        handler.obtainMessage(ACTION_LOCATION_CHANGE, myLocationInfo).sendToTarget();
                    }
                    // Stopped only after the handlers were notified, so one-time callers still get
                    // this fix.
                    if (isOneTimes) {
                        mLocationClient.stop();
                    }
                }
            }
        }
    }
}
