/*
 * Plays one audio file through its own EnhanceVideoEditor. A setDataSource call replaces the
 * current AudioObject and makes it the editor's only source. After that, prepare, start, pause,
 * stop and seekTo control playback. Public times and volumes are in seconds and 0 to 1, and are
 * converted to the engine's integer milliseconds and 0 to 100. The three listener setters wrap the
 * caller's callback in an editor callback that drops the player argument. release nulls the
 * editor, so the player cannot be reused afterwards.
 */
package com.rd.vecore;

import android.content.Context;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.AudioObject;

/**
 * 音乐播放器
 */
public class MusicPlayer {
    private EnhanceVideoEditor editor;
    private AudioObject audio;

    public MusicPlayer(Context context) {
        editor = new EnhanceVideoEditor(context);
    }

    /**
     * 设置播放的音频路径
     *
     * @param path
     * @param duration 播放时长(单位:秒)
     */
    public void setDataSource(String path, float duration) {
        // The previous AudioObject is recycled before being replaced. Resetting the editor then
        // clears its sources, so only the new object is added.
        if (audio != null)
            audio.recycle();
        // The duration is converted from seconds to whole milliseconds. For example, 2.5 becomes
        // 2500.
        audio = new AudioObject(path, (int) (duration * 1000));
        editor.reset();
        editor.addDataSource(audio);
    }

    /**
     * 设置播放的音频路径
     *
     * @param path 音频文件路径
     */
    public void setDataSource(String path) {
        if (audio != null)
            audio.recycle();
        // The cast requires createMediaObject to return an AudioObject for this path.
        audio = (AudioObject) EnhanceVideoEditor.createMediaObject(path);
        editor.reset();
        editor.addDataSource(audio);
    }

    /**
     * 设置倍速
     *
     * @param speed
     */
    public void setSpeed(float speed) {
        // A setDataSource call must come first, because audio is used here without a null check.
        audio.setSpeed(speed);
    }

    /**
     * 设置播放时间
     *
     * @param star 开始时间 (单位:秒)
     * @param end  结束时间(单位:秒)
     * @return <b>true</b>设置成功, <b>false</b>失败
     */
    public boolean setTimeRange(float star, float end) {
        if (audio != null) {
            // Seconds become milliseconds. For example, 1.2 and 3.4 become 1200 and 3400, and the
            // call returns false only when no source has been set.
            audio.setTimeRange((int) (1000 * star), (int) (1000 * end));
            return true;
        }
        return false;
    }

    /**
     * 将解码器跳至给定位置。
     *
     * @param time 跳至指定播放位置（单位:秒）
     */
    public void seekTo(float time) {
        if (editor != null)
            editor.seekTo((int) (time * 1000)); // ms
    }

    /**
     * 设置音量
     *
     * @param volume 音量(0-1.0)
     * @return <b>true</b>设置成功, <b>false</b>失败
     */
    public boolean setVolume(float volume) {
        if (audio != null) {
            // The volume is clamped to 0..1 and then scaled to 0..100. For example, 1.3 becomes
            // 100, -0.2 becomes 0 and 0.555 becomes 55.
            volume = Math.max(0, Math.min(1, volume));
            audio.setMixFactor((int) (volume * 100));
            return true;
        }
        return false;
    }

    /**
     * 设置是否循环
     *
     * @param isLooper
     */
    public void setAutoRepeat(boolean isLooper) {
        editor.setAutoRepeat(isLooper);
    }

    /**
     * 开始播放
     */
    public void start() {
        editor.start();
    }

    /**
     * 暂停播放
     */
    public void pause() {
        editor.pause();
    }

    /**
     * 停止播放
     */
    public void stop() {
        editor.stop();
    }

    /**
     * 是否正在播放
     *
     * @return <b>true</b>正在播放, <b>false</b>未播放
     */
    public boolean isPlaying() {
        return editor.isPlaying();
    }

    /**
     * 返回当前播放时间
     *
     * @return 播放时间(单位:秒)
     */
    public float getCurrentPostion() {
        // The editor's millisecond position is converted to seconds.
        return editor.getCurrentPostion() / 1000f;
    }

    /**
     * 重置编辑器，清除所有对象源
     */
    public void reset() {
        // After recycling, audio is nulled so a later setDataSource or release does not recycle
        // the same object twice.
        editor.reset();
        if (audio != null) {
            audio.recycle();
            audio = null;
        }
    }

    /**
     * 初始化播放器
     *
     * @return <b>true</b>初始化成功, <b>false</b>失败
     */
    public boolean prepare() {
        return editor.prepare();
    }

    /**
     * 释放播放器的资源
     */
    public void release() {
        // The null checks let release be called more than once.
        if (editor != null) {
            editor.release();
            editor = null;
        }
        if (audio != null) {
            audio.recycle();
            audio = null;
        }
    }

    /**
     * 设置播放结束事件
     *
     * @param listener
     */
    public void setOnCompletionListener(final OnCompletionListener listener) {
        // The listener is captured by the adapter. Setting a new one replaces the previous adapter
        // on the editor.
        editor.setOnCompletionListener(new EnhanceVideoEditor.OnCompletionListener() {
            @Override
            public void onCompletion(EnhanceVideoEditor player) {
                listener.onCompletion();
            }
        });
    }

    /**
     * 错误事件通知
     *
     * @param listener
     */
    public void setOnErrorListener(final OnErrorListener listener) {
        editor.setOnErrorListener(new EnhanceVideoEditor.OnErrorListener() {

            @Override
            public boolean onError(EnhanceVideoEditor player, int what, int extra) {
                // The caller's boolean is handed back to the editor unchanged.
                return listener.onError(what, extra);
            }
        });
    }

    /**
     * 播放通知
     *
     * @param listener
     */
    public void setOnInfoListener(final OnInfoListener listener) {
        editor.setOnInfoListener(new EnhanceVideoEditor.OnInfoListener() {

            @Override
            public boolean onInfo(EnhanceVideoEditor player, int what, int extra, Object obj) {
                return listener.onInfo(what, extra, obj);
            }
        });
    }

    /**
     * 播放结束事件接口
     */
    public interface OnCompletionListener {
        /**
         * 播放结束
         */
        public void onCompletion();
    }

    /**
     * 播放错误事件接口
     */
    public interface OnErrorListener {
        /**
         * 播放错误
         *
         * @param what  what
         * @param extra extra
         * @return true or false
         */
        public boolean onError(int what, int extra);
    }

    /**
     * 播放通知事件接口
     */
    public interface OnInfoListener {
        /**
         * 播放通知
         *
         * @param what  what
         * @param extra extra
         * @param obj   obj
         * @return true or false
         */
        public boolean onInfo(int what, int extra, Object obj);
    }
}
