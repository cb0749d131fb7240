// Stand-in for Baidu Map SDK's BitmapDescriptor: keeps where the icon comes from (a drawable id or a view).
package com.baidu.mapapi.map;

import android.view.View;

public class BitmapDescriptor {
    private final int mResourceId;
    private final View mView;

    BitmapDescriptor(int resourceId, View view) {
        mResourceId = resourceId;
        mView = view;
    }

    public int getResourceId() {
        return mResourceId;
    }

    public View getView() {
        return mView;
    }
}
