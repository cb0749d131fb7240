/*
 * A lazily created instance deletes files, and a static method reports whether external storage is
 * mounted.
 */
package com.quarirex.vbaby.utils;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

/**
 * 文件操作
 */
public class FileUtils {

    private static FileUtils instance;

    public static FileUtils getInstance() {
        if (instance == null) {
            instance = new FileUtils();
        }
        return instance;
    }

    /**
     * sd卡是否可用
     */
    public static boolean isExitsSdcard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * 删除文件
     */
    public boolean delFile(String filePath) {
        // Null or empty paths return false without touching the disk.
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        File file = new File(filePath);
        // Returns false for a missing path or a directory; only regular files are deleted.
        return file.isFile() && file.delete();
    }
}
