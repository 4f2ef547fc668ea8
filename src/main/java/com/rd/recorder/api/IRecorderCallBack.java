/*
 * Declares the recorder events: each stage reports a result code with text, and the status call
 * gives position, frame rate and delay.
 */
package com.rd.recorder.api;

/**
 * Recorder events, delivered on the main thread.
 */
public interface IRecorderCallBack {
    void onPrepared(int result, String resultInfo);

    void onCamera(int result, String resultInfo);

    void onRecordBegin(int result, String resultInfo);

    void onRecordEnd(int result, String resultInfo);

    void onRecordFailed(int result, String resultInfo);

    void onGetRecordStatus(int position, int recordFPS, int delayed);
}
