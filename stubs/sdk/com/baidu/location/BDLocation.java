// Stand-in for Baidu Location SDK's BDLocation: one position of the phone.
package com.baidu.location;

public class BDLocation {
    private final double mLatitude;
    private final double mLongitude;
    private final String mCity;
    private final String mAddrStr;

    BDLocation(double latitude, double longitude, String city, String addrStr) {
        mLatitude = latitude;
        mLongitude = longitude;
        mCity = city;
        mAddrStr = addrStr;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public String getCity() {
        return mCity;
    }

    public String getAddrStr() {
        return mAddrStr;
    }

    /** 精度半径（米）：位置取自设置，是准确的 */
    public float getRadius() {
        // Always 0 in this stub, unlike the Baidu SDK, which gives each fix's accuracy radius in
        // meters.
        return 0f;
    }
}
