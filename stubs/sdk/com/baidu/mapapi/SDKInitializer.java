// Stand-in for Baidu Map SDK's SDKInitializer: there is no key to check and no native engine to load.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

    public static void initialize(Context context) {
    }
}
