// Stand-in for Baidu Map SDK's UiSettings: whether the map answers gestures.
package com.baidu.mapapi.map;

public class UiSettings {
    private boolean mAllGesturesEnabled = true;

    public void setAllGesturesEnabled(boolean enabled) {
        mAllGesturesEnabled = enabled;
    }

    public boolean isAllGesturesEnabled() {
        return mAllGesturesEnabled;
    }
}
