package com.quarirex.vbaby.utils.record;

/**
 * 录音过程的回调
 */
public interface RecordListener {

    /** 开始录音 */
    void onStart();

    /** 录音中, 每秒回调一次(在子线程), duration为已录的秒数 */
    void onRecording(int duration);

    /** 停止录音, duration为录音的秒数 */
    void onStop(String filePath, int duration);

    /** 录音被取消 */
    void onCancelRecord();
}
