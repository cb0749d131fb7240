package com.quarirex.vbaby.utils.record;

import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;

/**
 * 录音(意见反馈用): 用MediaRecorder把麦克风录到文件, 每秒回调录音时长
 */
public class Recorder {

    private static Recorder instance;
    private MediaRecorder recorder;
    private RecordListener listener;
    private String filePath;
    private long startTime;

    public static Recorder getInstance() {
        if (instance == null) {
            instance = new Recorder();
        }
        return instance;
    }

    /**
     * 开始把麦克风录成AMR文件; 开始失败时放开录音器
     */
    static MediaRecorder startAmrRecorder(String path) throws IOException {
        // MediaRecorder requires this order: source, then format, then encoder and file, all
        // before prepare.
        MediaRecorder mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        mediaRecorder.setOutputFile(path);
        try {
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (IOException | RuntimeException e) {
            // Releasing here frees the microphone before the exception reaches the caller.
            mediaRecorder.release();
            throw e;
        }
        return mediaRecorder;
    }

    /**
     * 开始录音
     * @param startTime 开始录音的时间(毫秒), 时长从这里算起
     */
    public synchronized void startRecord(RecordListener listener, File file, long startTime) throws IOException {
        this.listener = listener;
        this.filePath = file.getAbsolutePath();
        this.startTime = startTime;
        final MediaRecorder mediaRecorder = startAmrRecorder(filePath);
        recorder = mediaRecorder;
        listener.onStart();
        // Ticker thread, one per start; it sleeps first, so the first onRecording arrives after
        // about one second.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    SystemClock.sleep(1000);
                    synchronized (Recorder.this) {
                        // Comparing with the captured instance ends this thread once it is stopped
                        // or replaced by a newer recording.
                        if (recorder != mediaRecorder) {
                            break;
                        }
                        // Runs on the ticker thread while holding this object's lock.
                        Recorder.this.listener.onRecording(getDuration());
                    }
                }
            }
        }).start();
    }

    /**
     * 停止录音
     */
    public synchronized void stopRecord() {
        // Calling stop when nothing is recording does nothing and sends no onStop.
        if (recorder == null) {
            return;
        }
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // 录音时间太短时stop会抛异常
            e.printStackTrace();
        }
        recorder.release();
        recorder = null;
        listener.onStop(filePath, getDuration());
    }

    private int getDuration() {
        // Whole seconds, truncated: 2999 ms gives 2.
        return (int) ((System.currentTimeMillis() - startTime) / 1000);
    }
}
