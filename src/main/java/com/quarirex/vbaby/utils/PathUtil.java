/*
 * Builds app-specific external directories and returns each path with a trailing separator.
 */
package com.quarirex.vbaby.utils;

import android.content.Context;

import java.io.File;

/**
 * 应用的文件目录, 返回的路径以"/"结尾
 */
public class PathUtil {

    /**
     * 图片目录(头像、拍照、压缩图片、图片缓存)
     */
    public static String getImageCachePath(Context context) {
        return getDir(context, "image");
    }

    /**
     * 录音目录
     */
    public static String getVoicePath(Context context) {
        return getDir(context, "voice");
    }

    private static String getDir(Context context, String name) {
        File dir = context.getExternalFilesDir(name);
        // The mkdirs result is ignored. The appended separator lets callers concatenate a file
        // name directly, as in image dir + "a.jpg".
        dir.mkdirs();
        return dir.getAbsolutePath() + File.separator;
    }
}
