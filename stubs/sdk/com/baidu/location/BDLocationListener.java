// Stand-in for Baidu Location SDK's BDLocationListener: where LocationClient delivers the phone's position.
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
