// Stand-in for Baidu Navi SDK's BaiduNaviManager: init answers its listener (started, key accepted,
// ready) and launchNavigator, once initialised, has the RoutePlanListener jump to the navigator screen;
// answers come later on the main thread. No route is guided here.
package com.baidu.navisdk.adapter;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class BaiduNaviManager {
    private static BaiduNaviManager sInstance = new BaiduNaviManager();
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mInited;

    public interface NaviInitListener {
        void onAuthResult(int status, String msg);

        void initStart();

        void initSuccess();

        void initFailed();
    }

    public interface RoutePlanListener {
        void onJumpToNavigator();

        void onRoutePlanFailed();
    }

    public static BaiduNaviManager getInstance() {
        return sInstance;
    }

    /** ttsCallback：外部语音播报回调，这里没有播报 */
    public void init(Activity activity, String sdcardPath, String appFolderName, final NaviInitListener listener, Object ttsCallback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.initStart();
                listener.onAuthResult(0, null);
                mInited = true;
                listener.initSuccess();
            }
        });
    }

    public void launchNavigator(Activity activity, List<BNRoutePlanNode> nodes, int preference, boolean isGPSNav, final RoutePlanListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mInited) {
                    listener.onJumpToNavigator();
                } else {
                    listener.onRoutePlanFailed();
                }
            }
        });
    }
}
