/*
 * Static string and boolean accessors over a private SharedPreferences file, separate from the
 * file SPUtils uses. Writes use commit(), which writes synchronously and blocks the calling thread
 * until the data is stored. Reads return the caller's default when the key is absent.
 */
package com.quarirex.vbaby.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用配置数据(账号、密码、自动登录、服务器下发的配置等)
 */
public class ConfigurationData {

    /**
     * Renaming this leaves everything stored under the old name unreachable.
     */
    private static final String FILE_NAME = "configuration_data";

    private static SharedPreferences getSp(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void saveSpDataString(Context context, String key, String value) {
        getSp(context).edit().putString(key, value).commit();
    }

    public static String readSpDataString(Context context, String key, String defValue) {
        return getSp(context).getString(key, defValue);
    }

    public static void saveSpDataBoolean(Context context, String key, boolean value) {
        getSp(context).edit().putBoolean(key, value).commit();
    }

    public static boolean readSpDataBoolean(Context context, String key, boolean defValue) {
        return getSp(context).getBoolean(key, defValue);
    }
}
