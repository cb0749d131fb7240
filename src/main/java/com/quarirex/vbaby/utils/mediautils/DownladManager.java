/*
 * Downloads a remote voice file into the cache path chosen by MediaUitl, and skips the network
 * when that file already exists. Each uncached call starts its own thread running download, which
 * streams into a temporary file and reports progress. The final success or failure, like each
 * progress value, is posted to the main thread through mainHandler.
 */
package com.quarirex.vbaby.utils.mediautils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载网络语音到本地缓存(MediaUitl.getNetworkVoicePath), 在子线程下载, 在主线程回调
 */
public class DownladManager {

    /**
     * Process-wide singleton, created lazily under the class lock in getInstance.
     */
    private static DownladManager instance;
    private Context context;
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface VideoCacheManagerDownLoadListener {
        void onDownLoadSucceed();

        void onDownLoadFailure();

        void onDonwLoading(int progress);
    }

    private DownladManager(Context context) {
        // Only the application context is kept, so the singleton does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized DownladManager getInstance(Context context) {
        if (instance == null) {
            instance = new DownladManager(context);
        }
        return instance;
    }

    /**
     * 下载url, 已缓存的不再下载
     */
    public void downloadVideo(final String url, final VideoCacheManagerDownLoadListener listener) {
        final File file = new File(MediaUitl.getNetworkVoicePath(context, url));
        // For a cached file the listener is called at once, on the caller's thread, with no
        // progress callbacks.
        if (file.exists()) {
            listener.onDownLoadSucceed();
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean succeed = download(url, file, listener);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (succeed) {
                            listener.onDownLoadSucceed();
                        } else {
                            listener.onDownLoadFailure();
                        }
                    }
                });
            }
        }).start();
    }

    private boolean download(String url, File file, final VideoCacheManagerDownLoadListener listener) {
        // 先写到临时文件, 下载完整后再改名, 避免播放到不完整的文件
        File temp = new File(file.getPath() + ".tmp");
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            // getContentLength is -1 when the server sends no length; then total > 0 fails and no
            // progress is reported.
            int total = conn.getContentLength();
            int done = 0;
            int lastProgress = -1;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[4096];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    done += len;
                    // The multiplication uses long so large files cannot overflow int. A value is
                    // posted only when the percentage changes: 10000 bytes read in 4096-byte
                    // chunks post 40, 81 and 100.
                    if (total > 0 && done * 100L / total != lastProgress) {
                        lastProgress = (int) (done * 100L / total);
                        final int progress = lastProgress;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onDonwLoading(progress);
                            }
                        });
                    }
                }
            }
            // The cache file appears only through this rename, so the exists check in
            // downloadVideo is true only for a finished download; the rename result decides
            // success.
            return temp.renameTo(file);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including a timeout from the 10-second limits, discards the partial
            // temporary file.
            temp.delete();
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
