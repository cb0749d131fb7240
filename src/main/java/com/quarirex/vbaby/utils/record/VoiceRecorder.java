package com.quarirex.vbaby.utils.record;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;

/**
 * 按住说话的录音: 用MediaRecorder把麦克风录到文件。
 * 录音中向handler发what=1(arg1为音量等级0~13), 到最长时间自动结束时发what=2(arg1为秒数, obj为文件路径)
 */
public class VoiceRecorder {

    // 录到文件为空, 多为没有录音权限
    private static final int FILE_INVALID = -1011;
    // 最长录音时间(秒)
    private static final int MAX_LENGTH = 60;

    private Handler handler;
    private MediaRecorder recorder;
    private boolean isRecording = false;
    private long startTime;
    private File file;

    public VoiceRecorder(Handler handler) {
        this.handler = handler;
    }

    /**
     * 开始录音到file
     */
    public synchronized void startRecording(File file, Context context) throws IOException {
        this.file = file;
        // The captured instance lets the polling thread detect that this recording has ended.
        final MediaRecorder mediaRecorder = Recorder.startAmrRecorder(file.getAbsolutePath());
        recorder = mediaRecorder;
        isRecording = true;
        startTime = System.currentTimeMillis();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Polls every 100 ms; the first level message is sent immediately.
                while (true) {
                    synchronized (VoiceRecorder.this) {
                        if (recorder != mediaRecorder) {
                            break;
                        }
                        // Auto-stop at 60 s; stopRecoding re-enters the same lock, and length may
                        // be -1011 for an empty file.
                        if (System.currentTimeMillis() - startTime >= MAX_LENGTH * 1000) {
                            int length = stopRecoding();
                            // Sent before the loop breaks; the path is still returned even if the
                            // empty file was deleted.
                            handler.sendMessage(handler.obtainMessage(2, length, 0, getVoiceFilePath()));
                            break;
                        }
                        // Maps amplitude 0..32767 onto levels 0..13, e.g. 16384 * 13 / 32767 = 6.
                        handler.sendMessage(handler.obtainMessage(1, mediaRecorder.getMaxAmplitude() * 13 / 0x7FFF, 0));
                    }
                    SystemClock.sleep(100);
                }
            }
        }).start();
    }

    public boolean isRecording() {
        return isRecording;
    }

    /**
     * 结束录音, 返回录音秒数; 文件为空返回-1011
     */
    public synchronized int stopRecoding() {
        // Requires a prior startRecording, since file is read right after.
        release();
        if (file.length() == 0) {
            file.delete();
            return FILE_INVALID;
        }
        return (int) ((System.currentTimeMillis() - startTime) / 1000);
    }

    /**
     * 放弃录音并删除文件
     */
    public synchronized void discardRecording() {
        release();
        // Works even if recording never started.
        if (file != null) {
            file.delete();
        }
    }

    public String getVoiceFilePath() {
        return file.getAbsolutePath();
    }

    private void release() {
        // After the first call recorder is null, so later calls only clear the flag.
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                // 录音时间太短时stop会抛异常
                e.printStackTrace();
            }
            recorder.release();
            recorder = null;
        }
        isRecording = false;
    }
}
