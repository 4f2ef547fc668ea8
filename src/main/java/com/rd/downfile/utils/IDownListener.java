package com.rd.downfile.utils;

/**
 * 下载回调, with a separate report when the network is unavailable
 */
public interface IDownListener extends IDownFileListener {
    /** 下载失败, e.g. DownLoadUtils.RESULT_NET_UNCONNECTED */
    void onFailed(long taskId, int errorCode);
}
