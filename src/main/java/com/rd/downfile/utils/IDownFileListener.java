package com.rd.downfile.utils;

/**
 * 下载回调 (delivered on the main thread)
 */
public interface IDownFileListener {
    /** 下载进度, progress 0~100 */
    void onProgress(long taskId, int progress);

    /** 下载完成, path is the downloaded file */
    void Finished(long taskId, String path);

    /** 下载取消或重试后仍失败 */
    void Canceled(long taskId);
}
