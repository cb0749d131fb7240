/*
 * Static helpers for device and app info, connectivity, click throttling and lenient number
 * parsing. The network checks both read the active NetworkInfo, which is null when no network is
 * active. lastClickTime is the only state, and every caller of isFastClick shares it.
 */
package com.quarirex.vbaby.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * 设备、应用、网络信息及数值转换
 */
public class ContextUtil {

    private static long lastClickTime;

    /**
     * 手机系统版本
     */
    public static String getDeviceVersionName() {
        return Build.VERSION.RELEASE;
    }

    /**
     * 手机型号
     */
    public static String getDeviceModle() {
        return Build.MODEL;
    }

    /**
     * 手机IMEI, 无权限读取时(Android 10起普通应用不能读取)返回null
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getIMEI(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // If reading the id throws SecurityException, the method logs it and returns null.
            return tm.getDeviceId();
        } catch (SecurityException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 应用版本名称
     */
    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 包名的最后一段
     */
    public static String getAppPackageLastName(Context context) {
        String packageName = context.getPackageName();
        // Example: "a.b.c" gives "c". A name with no dot gives lastIndexOf -1, so substring(0)
        // returns the whole name.
        return packageName.substring(packageName.lastIndexOf('.') + 1);
    }

    /**
     * 网络是否连接
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * 是否为WIFI网络
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A connected mobile network returns false; the active network must be connected and of
        // type Wi-Fi.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * 是否连续快速点击(500毫秒内)
     */
    public static boolean isFastClick() {
        long time = System.currentTimeMillis();
        // The time is stored only on an accepted click. Example: accepted at 1000, tap at 1300
        // gives 300 and returns true while keeping 1000; a tap at 1550 gives 550, returns false
        // and stores 1550. One shared timestamp covers every button.
        if (time - lastClickTime < 500) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    public static int toInt(String value) {
        try {
            // Null input (from trim) and malformed text both land in the catch and give 0, so 0
            // cannot be told apart from a real zero. " 12 " gives 12.
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static double toDouble(String value) {
        try {
            // Same fallback as toInt: null or unparsable text gives 0.0.
            return Double.parseDouble(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 保留两位小数
     */
    public static String get2xiaoshu(String value) {
        // Uses half-up rounding and the default locale, so the separator may be a comma. "3.14159"
        // gives "3.14"; "abc" gives "0.00".
        return String.format("%.2f", toDouble(value));
    }
}
