/*
 * Checks whether a string is a mobile number of the accepted form.
 */
package com.quarirex.vbaby.utils;

import android.text.TextUtils;

/**
 * 输入校验
 */
public class ValidationUtils {

    /**
     * 是否为手机号码: 1开头的11位数字
     */
    public static boolean isMobileNO(String mobiles) {
        // Null or empty fails; otherwise the pattern needs 11 digits: 1, then 3-9, then nine more.
        return !TextUtils.isEmpty(mobiles) && mobiles.matches("^1[3-9]\\d{9}$");
    }
}
