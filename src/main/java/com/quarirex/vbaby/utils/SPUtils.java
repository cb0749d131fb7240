/*
 * Same SharedPreferences pattern as ConfigurationData but in a separate file. Writes commit
 * synchronously, and the string getter has no caller default.
 */
package com.quarirex.vbaby.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存用户的一些设置(是否管理员、监听号码等)
 */
public class SPUtils {

    private static final String FILE_NAME = "share_data";

    private static SharedPreferences getSp(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBooleanValue(Context context, String key, boolean defValue) {
        return getSp(context).getBoolean(key, defValue);
    }

    public static void setBooleanValue(Context context, String key, boolean value) {
        getSp(context).edit().putBoolean(key, value).commit();
    }

    /**
     * Returns "" for an absent key, so an unset value and a stored empty string look the same.
     */
    public static String getStringValue(Context context, String key) {
        return getSp(context).getString(key, "");
    }

    public static void setStringValue(Context context, String key, String value) {
        getSp(context).edit().putString(key, value).commit();
    }
}
