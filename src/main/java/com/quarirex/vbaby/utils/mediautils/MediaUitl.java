/*
 * Maps voice and download URLs to files inside the app cache directory, and forwards the local
 * recording directory to PathUtil.
 */
package com.quarirex.vbaby.utils.mediautils;

import android.content.Context;

import com.quarirex.vbaby.utils.PathUtil;

import java.io.File;

/**
 * 语音文件的本地路径
 */
public class MediaUitl {

    /**
     * 本地录音的目录
     */
    public static String getLocalVoicePath(Context context) {
        return PathUtil.getVoicePath(context);
    }

    /**
     * 网络语音下载到本地缓存后的文件路径(DownladManager下载到这里)
     */
    public static String getNetworkVoicePath(Context context, String url) {
        return getCachePath(context, "voice", url);
    }

    /**
     * 网络文件(如升级包)下载到本地后的文件路径
     */
    public static String getNetworkDownloadPath(Context context, String url) {
        return getCachePath(context, "download", url);
    }

    private static String getCachePath(Context context, String dirName, String url) {
        File dir = new File(context.getCacheDir(), dirName);
        dir.mkdirs();
        // The file name is the text after the last '/', or the whole url if there is none, so
        // a/b/c.amr gives c.amr and URLs ending in the same name share one file; mkdirs creates
        // the folder on demand.
        return new File(dir, url.substring(url.lastIndexOf('/') + 1)).getAbsolutePath();
    }
}
