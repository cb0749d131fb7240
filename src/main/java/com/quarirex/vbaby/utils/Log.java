/*
 * Passes debug and info messages to android.util.Log with tag and text unchanged.
 */
package com.quarirex.vbaby.utils;

/**
 * 日志
 */
public class Log {

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }
}
