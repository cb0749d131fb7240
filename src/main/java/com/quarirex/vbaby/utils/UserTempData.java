/*
 * Mirrors the fields of the shared UserBean instance into a private preferences file and copies
 * them back. cacheUserBean saves them after login, and assignUserBean restores the same values
 * after the process restarts; clearValue empties the file. Both methods must use the same keys, so
 * a field added to one needs the matching put or get in the other.
 */
package com.quarirex.vbaby.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.quarirex.vbaby.entity.UserBean;

/**
 * 缓存登录用户的信息, 程序被回收后用来恢复UserBean
 */
public class UserTempData {

    private static final String FILE_NAME = "user_temp_data";

    private static SharedPreferences getSp(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 保存用户信息
     */
    public static void cacheUserBean(Context context, UserBean user) {
        // commit writes synchronously; its boolean result is ignored.
        getSp(context).edit()
                .putInt("userId", user.userId)
                .putString("photoId", user.photoId)
                .putString("iconPhoto", user.iconPhoto)
                .putString("nickName", user.nickName)
                .putInt("sex", user.sex)
                .putString("signature", user.signature)
                .putString("mobileNo", user.mobileNo)
                .putString("email", user.email)
                .putString("sn", user.sn)
                .putString("nickNamepy", user.nickNamepy)
                .putInt("role", user.role)
                .commit();
    }

    /**
     * 用保存的信息填充UserBean
     */
    public static void assignUserBean(Context context) {
        SharedPreferences sp = getSp(context);
        // Fields are written into the singleton in place; keys absent from the file, as after
        // clearValue, give 0 or null.
        UserBean user = UserBean.getInstance();
        user.userId = sp.getInt("userId", 0);
        user.photoId = sp.getString("photoId", null);
        user.iconPhoto = sp.getString("iconPhoto", null);
        user.nickName = sp.getString("nickName", null);
        // sex is stored as an int and narrowed back to a byte.
        user.sex = (byte) sp.getInt("sex", 0);
        user.signature = sp.getString("signature", null);
        user.mobileNo = sp.getString("mobileNo", null);
        user.email = sp.getString("email", null);
        user.sn = sp.getString("sn", null);
        user.nickNamepy = sp.getString("nickNamepy", null);
        user.role = sp.getInt("role", 0);
    }

    /**
     * 清除保存的信息
     */
    public static void clearValue(Context context) {
        getSp(context).edit().clear().commit();
    }
}
