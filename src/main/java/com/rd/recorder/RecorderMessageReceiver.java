/*
 * Turns recorder broadcasts into abstract callbacks and builds the intents that carry them. Every
 * intent shares one action and holds a message type extra. onReceive ignores other actions, reads
 * the type, result (default -1) and info, and picks a callback, splitting types 3, 6 and 7 by
 * recordType into video (2) and audio (1). The static factories set the matching type and extras,
 * so a sender such as Recorder only builds one and broadcasts it.
 */
package com.rd.recorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

abstract class RecorderMessageReceiver extends BroadcastReceiver {
    private static final String TAG = "break";

    private static final String RECORDER_MESSAGE_ACTION = "com.rd.recorder.RECORDER_MESSAGE";
    private static final String RECORDER_MESSAGE_TYPE_KEY = "com.rd.recorder.messageType";
    private static final String RECORDER_MESSAGE_RESULT_KEY = "result";
    private static final String RECORDER_MESSAGE_RESULT_INFO_KEY = "result_info";
    private static final String RECORDER_MESSAGE_RECORD_TYPE_KEY = "recordType";
    private static final String RECORDER_MESSAGE_SOURCE_KEY = "recorderSourceType";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (intent == null) {
                return;
            }

            final String action = intent.getAction();

            // A null action also fails this check.
            if (!RECORDER_MESSAGE_ACTION.equals(action)) {
                return;
            }

            // A missing type reads as 0 and falls to the default log; a missing result reads as -1
            // and a missing info as null.
            final int type = intent.getIntExtra(RECORDER_MESSAGE_TYPE_KEY, 0);
            final int result = intent.getIntExtra(RECORDER_MESSAGE_RESULT_KEY, -1);
            final String resultInfo = intent.getStringExtra(RECORDER_MESSAGE_RESULT_INFO_KEY);
            // recordType：2 本地录制，1 直播
            switch (type) {
                case 1:
                    onReady(context);
                    break;
                case 2:
                    onRecordStarted(context, result, resultInfo);
                    break;
                // Type 4 is accepted and ignored.
                case 4:
                    break;
                case 3: {
                    final int recordType = intent.getIntExtra(RECORDER_MESSAGE_RECORD_TYPE_KEY, 0);
                    // recordType values other than 1 or 2 produce no callback.
                    if (recordType == 2) {
                        onVideoStarted(context, result, resultInfo);
                    } else if (recordType == 1) {
                        onAudioStarted(context, result, resultInfo);
                    }
                }
                break;
                case 6: {
                    final int recordType = intent.getIntExtra(RECORDER_MESSAGE_RECORD_TYPE_KEY, 0);
                    // Stop intents from createStopIntent land here with the mapped stop result.
                    if (recordType == 2) {
                        onVideoStopped(context, result, resultInfo);
                    } else if (recordType == 1) {
                        onAudioStopped(context, result, resultInfo);
                    }
                }
                break;
                case 7: {
                    final int recordType = intent.getIntExtra(RECORDER_MESSAGE_RECORD_TYPE_KEY, 0);
                    if (recordType == 2) {
                        onVideoError(context, result, resultInfo);
                    } else if (recordType == 1) {
                        onAudioError(context, result, resultInfo);
                    }
                }
                break;
                // Types 9 and 11 both reach onEvent.
                case 9:
                    onEvent(context, result, resultInfo);
                    break;
                // Type 10, built by createErrorIntent with result -2, reaches onLiveStarted.
                case 10: {
                    onLiveStarted(result, resultInfo);
                }
                break;
                case 15:
                    onDestroy();
                    break;

                case 12:
                    onLiveStopped(result, resultInfo);
                    break;

                case 13:
                    onLiveError(result, resultInfo);
                    break;
                // Types 13 and 14, from createWarnIntent and createInfoIntent, both reach
                // onLiveError; the result tells them apart, -23 or 2.
                case 14:
                    onLiveError(result, resultInfo);// INFO AND ERROR
                    break;
                case 11:
                    onEvent(context, result, resultInfo);
                    break;
                default:
                    Log.e(TAG, "Unknown message type：" + type);
                    break;
            }
        } catch (Exception e) {
            CameraLog.writeThrowable(e);
            e.printStackTrace();
        }
    }

    public abstract void onReady(Context context);

    public abstract void onRecordStarted(Context context, int result, String resultInfo);

    public abstract void onVideoStarted(Context context, int result, String resultInfo);

    public abstract void onAudioStarted(Context context, int result, String resultInfo);

    public abstract void onVideoStopped(Context context, int result, String resultInfo);

    public abstract void onAudioStopped(Context context, int result, String resultInfo);

    public abstract void onVideoError(Context context, int result, String resultInfo);

    public abstract void onAudioError(Context context, int result, String resultInfo);

    public abstract void onLiveStarted(int result, String resultInfo);

    public abstract void onLiveStopped(int result, String resultInfo);

    public abstract void onLiveError(int result, String resultInfo);

    public abstract void onEvent(Context context, int result, String resultInfo);

    /**
     * No message type leads here from onReceive.
     */
    public abstract void onVideoSize(Context context, int width, int height);

    public abstract void onDestroy();

    private static Intent createIntent(int type) {
        // The action is the first thing onReceive checks.
        Intent intent = new Intent(RECORDER_MESSAGE_ACTION);
        intent.putExtra(RECORDER_MESSAGE_TYPE_KEY, type);
        return intent;
    }

    static Intent createReadyIntent() {
        // The ready intent uses type 1, which onReceive delivers to onReady.
        return createIntent(1);
    }

    static Intent createStartIntent(int type, int recordType) {
        // Carries no result of its own; Recorder.reportFailure adds result and result_info, and
        // without them the receiver reads -1 and null.
        Intent intent = createIntent(3);
        intent.putExtra(RECORDER_MESSAGE_SOURCE_KEY, type);
        intent.putExtra(RECORDER_MESSAGE_RECORD_TYPE_KEY, recordType);
        return intent;
    }

    static Intent createResultIntent(int result, String resultInfo) {
        // Type 9, which onReceive delivers to onEvent.
        Intent intent = createIntent(9);
        intent.putExtra(RECORDER_MESSAGE_RESULT_KEY, result);
        intent.putExtra(RECORDER_MESSAGE_RESULT_INFO_KEY, resultInfo);
        return intent;
    }

    static Intent createStopIntent(int type, int recordType, int result, String resultInfo) {
        // Stop intents use type 6, so onReceive delivers them to onVideoStopped or
        // onAudioStopped depending on recordType.
        Intent intent = createIntent(6);
        // The source type goes under a key onReceive does not read.
        intent.putExtra(RECORDER_MESSAGE_SOURCE_KEY, type);
        intent.putExtra(RECORDER_MESSAGE_RECORD_TYPE_KEY, recordType);
        intent.putExtra(RECORDER_MESSAGE_RESULT_KEY, result);
        intent.putExtra(RECORDER_MESSAGE_RESULT_INFO_KEY, resultInfo);
        return intent;
    }

    static Intent createErrorIntent(String resultInfo) {
        Intent intent = createIntent(10);
        // Type 10 with result -2 reaches onLiveStarted.
        intent.putExtra(RECORDER_MESSAGE_RESULT_KEY, -2);
        intent.putExtra(RECORDER_MESSAGE_RESULT_INFO_KEY, resultInfo);
        return intent;
    }

    static Intent createWarnIntent(String resultInfo) {
        Intent intent = createIntent(13);
        // Type 13 with result -23 reaches onLiveError.
        intent.putExtra(RECORDER_MESSAGE_RESULT_KEY, -23);
        intent.putExtra(RECORDER_MESSAGE_RESULT_INFO_KEY, resultInfo);
        return intent;
    }

    static Intent createInfoIntent(String resultInfo) {
        Intent intent = createIntent(14);
        // Type 14 with a positive result 2 also reaches onLiveError.
        intent.putExtra(RECORDER_MESSAGE_RESULT_KEY, 2);
        intent.putExtra(RECORDER_MESSAGE_RESULT_INFO_KEY, resultInfo);
        return intent;
    }

}
