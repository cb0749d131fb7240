/*
 * Wraps the platform SpeechRecognizer in a lazily created singleton that holds the application
 * context. startSpeech creates the recognizer on first use, installs a listener that forwards the
 * first result or the error code, and starts free-form listening in Mandarin. releaseSpeech
 * destroys the recognizer and clears the singleton, so the next getInstance builds a new one.
 */
package com.quarirex.vbaby.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

/**
 * 语音输入: 用系统的语音识别(SpeechRecognizer)把说的话转成文字
 */
public class SpeechUtils {

    private static SpeechUtils instance;
    private Context context;
    private SpeechRecognizer recognizer;

    public interface RecognizeLisener {
        void onResult(String res);

        void onError(String error);
    }

    private SpeechUtils(Context context) {
        // Keeping the application context stops the static instance from holding an Activity.
        this.context = context.getApplicationContext();
    }

    public static SpeechUtils getInstance(Context context) {
        if (instance == null) {
            instance = new SpeechUtils(context);
        }
        return instance;
    }

    /**
     * 开始听写, 识别出的第一条结果交给lisener
     */
    public void startSpeech(final RecognizeLisener lisener) {
        if (recognizer == null) {
            recognizer = SpeechRecognizer.createSpeechRecognizer(context);
        }
        // The listener is replaced on each call, so only the latest lisener receives callbacks.
        recognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onResults(Bundle results) {
                ArrayList<String> list = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                // Passes null when the result list is missing or empty; otherwise it passes the
                // first candidate.
                lisener.onResult(list == null || list.isEmpty() ? null : list.get(0));
            }

            @Override
            public void onError(int error) {
                // Passes the numeric SpeechRecognizer error constant as text, not a readable
                // message.
                lisener.onError(String.valueOf(error));
            }

            @Override
            public void onReadyForSpeech(Bundle params) {
            }

            @Override
            public void onBeginningOfSpeech() {
            }

            @Override
            public void onRmsChanged(float rmsdB) {
            }

            @Override
            public void onBufferReceived(byte[] buffer) {
            }

            @Override
            public void onEndOfSpeech() {
            }

            @Override
            public void onPartialResults(Bundle partialResults) {
            }

            @Override
            public void onEvent(int eventType, Bundle params) {
            }
        });
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // The language is fixed, whatever the device locale.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN");
        recognizer.startListening(intent);
    }

    /**
     * 释放识别器
     */
    public void releaseSpeech() {
        if (recognizer != null) {
            recognizer.destroy();
            recognizer = null;
        }
        // After this, a caller still holding the old instance can call startSpeech again, which
        // creates a new recognizer on that instance.
        instance = null;
    }
}
