// Stand-in for Baidu Location SDK's LocationClientOption: how LocationClient reports the position.
package com.baidu.location;

public class LocationClientOption {
    int mScanSpan;
    boolean mIsNeedAddress;

    public enum LocationMode {
        Hight_Accuracy
    }

    // 定位方式、坐标系、GPS 开关对取自设置的位置没有影响
    public void setLocationMode(LocationMode mode) {
    }

    public void setCoorType(String coorType) {
    }

    public void setOpenGps(boolean openGps) {
    }

    /** 间隔（毫秒）；小于 1000 时只定位一次 */
    public void setScanSpan(int scanSpan) {
        mScanSpan = scanSpan;
    }

    /** 为 false 时结果不带城市和地址 */
    public void setIsNeedAddress(boolean isNeedAddress) {
        mIsNeedAddress = isNeedAddress;
    }
}
