/*
 * Downloads one URL into a file on a worker thread and reports progress, completion, cancellation
 * or failure to an IDownFileListener on the main thread. DownFile resets the per-run state and
 * hands download() to ThreadPoolUtils. download() opens an HTTP or HTTPS connection, streams the
 * body into a ".io" temp file, throttles progress messages, and renames the temp file to the final
 * path. Errors go to onDownloadError, which either ends the run or sleeps and calls download()
 * again on the same thread. Cancellation is checked through an instance flag and a static counter
 * shared by every instance.
 */
package com.rd.downfile.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.rd.http.MD5;
import com.rd.lib.utils.CoreUtils;
import com.rd.lib.utils.LogUtil;
import com.rd.lib.utils.ThreadPoolUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * 下载工具类
 */
public class DownLoadUtils {
    /**
     * 网络不可用
     **/
    public static final int RESULT_NET_UNCONNECTED = -1;
    /**
     * 重试次数 ,最多重试2次，不包括首次，i.e 总共执行3次
     **/
    private final int retryLimit = 3;

    private String tag = "DownLoadUtils";
    /** 下载进度 **/
    private final int progressMsg = 80000;
    /** 下载出错，只有在传入为IDownListener的时候有效 **/
    private final int failedMsg = -80000;
    /** 取消下载消息 **/
    private final int canceledMsg = -80001;
    /** 下载完成**/
    private final int finishedMsg = 20000;

    private long taskId;// 任务id
    private String url, fileName;
    private Context context;
    private IDownFileListener listener;
    private boolean post = false;
    /**
     * Minimum milliseconds between two progress callbacks. setConfig stores it unclamped, while
     * setItemTime clamps it to 50..1000.
     */
    private int itemTime = 600;
    /**
     * When above 0, this replaces the server's Content-Length as the total used for percentages.
     */
    private long fixedLength = 0;
    /**
     * Minimum gain, in percent, over the last reported value before a new progress callback is
     * sent.
     */
    private int progressInterval = 8;

    /** 下载次数计数 ，第一次执行前会自 ++ **/
    private int attempts = 1;
    /** 取消 **/
    private boolean cancelled;
    private long contentLength = 0;
    /** 是否停止下载任务: forceCancelAll counts up; a download started before the count went up stops **/
    private static int cancelAllCount;
    /**
     * Snapshot of cancelAllCount taken in DownFile; any later forceCancelAll makes the two differ.
     */
    private int cancelAllCountAtStart;
    /**
     * Highest percent already reported in this run. It is reset only in DownFile, not per retry,
     * so a retry reports progress only after passing the point the failed attempt reached.
     */
    private int lastProgress = 0;

    /**
     * 下载工具类
     *
     * @param context  用于监听网络判断是否是网络错误
     * @param taskId   任务id
     * @param url      下载地址
     * @param fileName 文件名、扩展名
     */
    public DownLoadUtils(Context context, long taskId, String url,
                         String fileName) {
        this.context = context;
        this.taskId = taskId;
        this.url = url;
        // Every space is removed from the URL, including spaces inside the path or query.
        this.url = this.url.replace(" ", "");
        this.url.trim();
        this.fileName = fileName;
    }

    /**
     * 下载工具类
     *
     * @param taskId   任务id
     * @param url      下载地址
     * @param fileName 文件名，扩展名
     * @deprecated 网络情况无法进行判断
     */
    @Deprecated
    public DownLoadUtils(long taskId, String url, String fileName) {
        // With a null context, onDownloadError never takes the network branch and always goes
        // through the retry logic.
        this(null, taskId, url, fileName);
    }

    /**
     * 设置请求方法
     *
     * @param post 是否用POST请求
     */
    public void setMethod(boolean post) {
        this.post = post;
    }

    /**
     * 设置进度相关参数
     *
     * @param fixedLength 固定长度，当服务器拒绝下发下载包长度时使用
     * @param steps       2~99,进度步长(为了让进度步长更自然),进度步长，将影响平滑程度
     * @param itemTime    下发进度时间间隔,降低通知时间更新快，提高则降低频率
     */
    public void setConfig(long fixedLength, int steps, int itemTime) {
        this.fixedLength = fixedLength;
        // Converts a step count to a percent interval by integer division, e.g. steps 10 gives 10
        // and steps 3 gives 33. Values outside 2..99 keep the previous interval.
        if (steps > 1 && steps < 100) progressInterval = 100 / steps;
        this.itemTime = itemTime;
    }

    /**
     * 设置进度步长(为了让进度步长更自然)，默认为8
     *
     * @param interval 1~20
     */
    public void setInterval(int interval) {
        progressInterval = Math.min(20, Math.max(1, interval));
    }

    /**
     * 设置下发进度时间间隔,降低通知时间更新快，提高则降低频率
     *
     * @param itemTime 50~1000
     */
    public void setItemTime(int itemTime) {
        this.itemTime = Math.min(1000, Math.max(50, itemTime));
    }

    /**
     * 获取需要下载文件的长度
     */
    public long getContentLength() {
        return contentLength;
    }

    /**
     * 取消所有下载
     */
    public static void forceCancelAll() {
        // Bumping a shared counter stops every download whose start snapshot is older, while a
        // download started afterwards takes the new value as its baseline and runs normally.
        cancelAllCount++;
    }

    /** True once forceCancelAll was called after this download started. */
    private boolean allCancelled() {
        return cancelAllCount != cancelAllCountAtStart;
    }

    /**
     * 取消本次下载
     */
    public void setCancel() {
        cancelled = true;
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(Looper.getMainLooper()) {
        // Runs on the main looper, so every listener callback is delivered on the main thread. The
        // taskId reaches the listener as msg.arg1, narrowed to int.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case finishedMsg:
                    // 完成
                    listener.Finished(msg.arg1, (String) msg.obj);
                    break;
                case canceledMsg:
                    // 关闭了下载
                    listener.Canceled(msg.arg1);
                    break;
                case failedMsg:
                    // 下载失败
                    ((IDownListener) listener).onFailed(taskId, RESULT_NET_UNCONNECTED);
                    break;
                case progressMsg:
                    listener.onProgress(msg.arg1, msg.arg2);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 如果目录不存在生成目录,并且创建 .nomedia 文件
     */
    private void ensureNoMediaDir(File dir) {
        // mkdirs failures are not checked. A failed .nomedia creation is ignored, and the download
        // still proceeds into the directory.
        if (!dir.exists()) dir.mkdirs();

        File mediaFile = new File(dir, ".nomedia");
        if (!mediaFile.exists()) {
            try {
                mediaFile.createNewFile();
            } catch (IOException e) {
            }
        }
    }

    /**
     * 返回文件路径
     */
    private String buildFilePath(String url, String fileName) {
        // A fileName starting with "/" is taken as a full target path. Otherwise the file goes
        // under TempDownLoad on external storage, named by the URL's MD5, e.g. fileName "zip"
        // gives "<md5>_.zip", so the same URL always maps to the same cache file.
        if (!TextUtils.isEmpty(fileName) && fileName.startsWith("/"))
            return fileName;// 如果有特别制定，则覆盖路径
        else {// 缓存路径
            File dir = new File(Environment.getExternalStorageDirectory(), "TempDownLoad/");
            ensureNoMediaDir(dir);
            File file = new File(dir.getAbsolutePath(), String.format("%s_.%s", MD5.getMD5(url), fileName));
            return file.toString();
        }
    }

    /**
     * 开始下载
     */
    public void DownFile(IDownFileListener listener) {
        // Each start resets the attempt count and its own cancel flag; a cancel of all before this
        // start no longer counts for it, while the downloads still running stay cancelled.
        attempts = 1;
        cancelled = false;
        cancelAllCountAtStart = cancelAllCount;
        this.listener = listener;
        // With a null listener nothing is scheduled and no callback ever fires.
        if (this.listener != null) {
            ThreadPoolUtils.execute(new Runnable() {
                @Override
                public void run() {
                    // A cancel issued between scheduling and running stops the job before any
                    // connection is made.
                    if (cancelled || allCancelled()) return;
                    lastProgress = 0;// 复位
                    download();
                }
            });
        }
    }

    /**
     * 创建 SSL socket 工厂
     */
    private SSLSocketFactory createSslSocketFactory() {
        SSLContext sslContext;
        try {
            sslContext = SSLContext.getInstance("SSL");
            // 使用系统默认的证书校验
            sslContext.init(null, null, new SecureRandom());
            return sslContext.getSocketFactory();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 下载
     */
    private void download() {
        int responseCode = -1;
        InputStream is = null;
        FileOutputStream fos = null;
        HttpURLConnection conn = null;
        File tempFile = null;
        try {
            // attempts is 1 after DownFile, so the first call makes it 2, the second 3 and the
            // third 4. Only at 4 does onDownloadError stop retrying.
            attempts++;
            URL url = new URL(this.url);
            boolean isHttps = this.url.toLowerCase()
                    .startsWith("https");//是否是https
            if (isHttps) {
                HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
                SSLSocketFactory factory = createSslSocketFactory();
                if (factory != null) httpsConn.setSSLSocketFactory(factory);
                conn = httpsConn;
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }
            conn.setDoInput(true);
            conn.setDoOutput(false);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-type",
                    "application/x-java-serialized-object");
            conn.setRequestMethod(post ? "POST" : "GET");
            conn.setRequestProperty("connection", "Keep-Alive");
            conn.setRequestProperty("Charsert", "UTF-8");
            conn.setConnectTimeout(100000);
            conn.setReadTimeout(300000);
            conn.connect();

            responseCode = conn.getResponseCode();
            // Any 2xx or 3xx code is treated as success and its body is saved.
            if (responseCode >= 200 && responseCode < 400) {
                String filePath = buildFilePath(this.url, fileName);
                // Data is written to path + ".io" and renamed only on success, so a partial
                // download never sits at the final path.
                tempFile = new File(filePath + ".io");
                if (tempFile.exists()) {
                    try {
                        tempFile.delete();
                        tempFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                fos = new FileOutputStream(tempFile);
                byte[] buf = new byte[16 * 1024];
                long readlength = 0;
                is = conn.getInputStream();

                long totalLength = fixedLength <= 0 ? conn.getContentLength()
                        : fixedLength;

                long tempTime = 0;
                // 上次下发时的进度
                int progress = -1;
                int len;
                // Read, cancel and all-cancel are checked before each chunk is written, so a
                // cancel stops the loop after at most one more 16 KB read.
                while ((len = is.read(buf)) != -1 && (!allCancelled()) && (!cancelled)) {
                    int tempProgress = progress;
                    readlength += len;
                    fos.write(buf, 0, len);
                    /* 触发事件 */
                    progress = (int) (100 * (readlength) / (totalLength + 0.0f));
                    // With interval 8 and last report -1, the first report needs at least 8
                    // percent; after reporting 10, the next needs 19 or more. tempTime starts at
                    // 0, so the time test passes on the first report.
                    if (progress > tempProgress + progressInterval
                            && System.currentTimeMillis() - tempTime > itemTime
                            && progress > lastProgress && lastProgress < 100) {
                        lastProgress = progress;
                        tempTime = System.currentTimeMillis();
                        // Drops any progress message not yet delivered, so the main thread sees
                        // only the newest value.
                        handler.removeMessages(progressMsg);
                        handler.obtainMessage(progressMsg,
                                (int) taskId,
                                lastProgress
                        ).sendToTarget();
                    } else {
                        // Rolls progress back so the next comparison is made against the last
                        // reported value, not the last computed one.
                        progress = tempProgress;
                    }
                }
                fos.flush();
                if (conn != null) {
                    conn.disconnect();
                    conn = null;
                }

                if (cancelled || allCancelled()) {// 停止下载
                    handler.removeMessages(canceledMsg);
                    handler.obtainMessage(canceledMsg,
                            (int) taskId, // arg1
                            0// arg2
                    ).sendToTarget();
                    // The partial temp file is removed and never renamed.
                    tempFile.delete();// 删除
                } else {// 下载完成
                    File targetFile = new File(filePath);
                    // An existing file at the target path is deleted first, so a finished download
                    // replaces an older cached copy.
                    if (targetFile.exists()) targetFile.delete();
                    if (tempFile.renameTo(targetFile)) {// 重命名到新的文件名
                        Message message = handler.obtainMessage(finishedMsg,
                                (int) taskId, 0);
                        message.obj = targetFile.getAbsolutePath();
                        message.sendToTarget();
                    } else {
                        LogUtil.i("renameto", tempFile.getAbsolutePath()
                                + "...." + targetFile.getAbsolutePath());
                        // A failed rename goes through the same error path as a network error and
                        // may re-download the whole file.
                        onDownloadError(null);
                    }
                }
            } else {// 响应码异常
                // 405 flips between POST and GET and 411 forces GET before the exception below
                // sends the run into onDownloadError, so the retry uses the new method.
                if (responseCode == 405) {
                    post = !post;
                } else if (responseCode == 411) {
                    post = false;
                }
                if (conn != null) throw new Exception("responscode:" + responseCode
                        + "..->" + this.url);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (conn != null) {
                conn.disconnect();
                conn = null;
            }
            // Any exception, including a bad status code, ends here and may lead to a retry.
            onDownloadError(e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * 下载错误处理
     *
     * @param e 错误类型
     */
    private void onDownloadError(Exception e) {
        // When a context is given and CoreUtils.checkNetworkInfo returns 0, no retry happens. An
        // IDownListener gets onFailed with RESULT_NET_UNCONNECTED, and any other listener gets
        // Canceled.
        if (context != null && CoreUtils.checkNetworkInfo(context) == 0) {
            if (listener instanceof IDownListener) {
                handler.obtainMessage(failedMsg,
                        (int) taskId,
                        RESULT_NET_UNCONNECTED
                ).sendToTarget();
            } else {
                handler.obtainMessage(canceledMsg,
                        (int) taskId, // arg1
                        0// arg2
                ).sendToTarget();
            }
        } else {
            // Canceled is the only end signal sent to a plain IDownFileListener here, whether
            // retries ran out or the user cancelled.
            if (attempts > retryLimit || allCancelled() || cancelled) {
                handler.obtainMessage(canceledMsg,
                        (int) taskId, // arg1
                        0// arg2
                ).sendToTarget();// 直接判定为不可用
            } else {
                try {
                    Thread.sleep(2 * 1000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                // The retry runs recursively on the same pool thread after a 2 second pause, and
                // the temp file is deleted and rewritten from the start.
                download();
            }
        }
    }

}
