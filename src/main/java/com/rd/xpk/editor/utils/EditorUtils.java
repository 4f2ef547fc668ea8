/*
 * Static helpers for the editor: copying an asset to a file, choosing a bitmap sample size,
 * preparing directories with a .nomedia marker, timing debug logs, deleting temp files, hashing
 * files and strings, guessing MIME types and checking API levels. initialize stores a PathProvider
 * and a debug flag in static fields that the path helpers read. getAssetsFileName, getFileLogPath
 * and getTempFileNameForSdcard return null while no provider is set, but cleanTempFilesByPrefix
 * uses the provider directly. checkUseTimeBegin and checkUseTimeEnd share one static start time,
 * so overlapping measurements overwrite each other.
 */
package com.rd.xpk.editor.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Locale;

public class EditorUtils {
    private static PathProvider pathProvider; // 路径目录
    private static boolean debuggable = false;
    private static long startTime = 0;

    /**
     * Returns the lowercase text after the last dot, e.g. "clip.MP4" gives "mp4" and ".nomedia"
     * gives "nomedia". It returns null for a null, missing or directory file, an empty name, a
     * name ending in a dot, or a name with no dot.
     */
    private static String getExtension(File f) {
        if (f == null || !f.exists()) {
            return null;
        }

        if (f.isDirectory()) {
            return null;
        }

        String fileName = f.getName();
        if (fileName.equals("")) {
            return null;
        }

        if (fileName.endsWith(".")) {
            return null;
        }

        int index = fileName.lastIndexOf(".");

        if (index != -1) {
            return fileName.substring(index + 1)
                    .toLowerCase(Locale.US);
        } else {
            return null;
        }
    }

    /**
     * Unlike the File overload, this one doesn't check that anything exists and searches the whole
     * string, directory part included.
     */
    private static String getExtension(String url) {
        int index = url.lastIndexOf(".");
        if (index != -1) {
            return url.substring(index + 1)
                    .toLowerCase(Locale.US);
        } else {
            return null;
        }
    }

    static boolean isDebuggable() {
        return debuggable;
    }

    /**
     * 存在就不写文件
     */
    public static boolean assetRes2File(AssetManager assetsManager, String assetsName,
                                        String outPutPath) throws IOException {
        boolean ret = false;
        OutputStream out = null;
        InputStream in = null;
        try {
            File file = new File(outPutPath);
            if (file.exists()) {
                // An existing file is never overwritten, even if it is stale; a failed copy
                // removes its partial output.
                return true;
            }

            out = new FileOutputStream(outPutPath);
            byte[] buffer = new byte[1024];

            if (assetsManager != null) {
                in = assetsManager.open(assetsName);
            } else {
                // The output file was already created (empty) at this point: it is removed, so a
                // later call copies.
                out.close();
                file.delete();
                return false;
            }

            int len = 0;
            while (true) {
                len = in.read(buffer);
                if (len == -1) {
                    break;
                } else {
                    out.write(buffer, 0, len);
                }
            }
            out.flush();
            out.close();
            in.close();
            // ret turns true only after a complete copy. The method also returns true early when
            // the file already exists, and false only when assetsManager is null.
            ret = true;

        } catch (Exception e) {
            // Any failure, including a missing asset, is wrapped as an IOException; the partial
            // output is removed, so a later call copies again.
            if (out != null) {
                new File(outPutPath).delete();
            }
            throw new IOException(e);
        } finally {
            // After a successful copy the streams are closed a second time here; errors from these
            // closes are ignored.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }

        }
        return ret;
    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) { // 原始图片的宽高
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1; // 计算实际的缩放比例

        // The result stays 1 unless the source exceeds the requested size in either dimension.
        // Otherwise the smaller of the two rounded ratios is taken and raised while the sampled
        // pixel count is still above twice the requested count. For 4000x3000 with 1000x1000
        // requested, the ratios are 3 and 4, so 3 is taken; 12,000,000 / 9 is about 1,333,333,
        // under the cap of 2,000,000, so 3 is returned.
        if (height > reqHeight || width > reqWidth) {
            // 计算出实际宽高和目标宽高的比率
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth); // 选择宽和高中最小的比率作为inSampleSize的值，
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;

            final float totalPixels = width * height; // 像素数超过目标的2倍时继续增大采样率
            final float totalReqPixelsCap = reqWidth * reqHeight * 2;
            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize++;
            }
        }
        return inSampleSize;
    }

    /**
     * Creates the directory tree if needed and puts an empty .nomedia file in it, which tells the
     * Android media scanner to skip the folder. Failures of mkdirs and createNewFile are ignored,
     * so the directory may still be missing afterwards.
     */
    public static void checkPath(File dir) {
        // 若目标路径不存在
        if (!dir.exists()) {
            // 则创建该多级目录
            dir.mkdirs();
        }
        // 在改目录中创建一个 .nomedia 文件
        File file = new File(dir, ".nomedia");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
            }
        }
    }

    /**
     * 调试用，查看开始使用时间
     */
    public static void checkUseTimeBegin() {
        startTime = SystemClock.uptimeMillis();
    }

    /**
     * 调试用，查看结束使用
     */
    public static void checkUseTimeEnd(String tag, String message) {

        // Time is measured from the last checkUseTimeBegin. Without one, startTime is 0 and the
        // figure is the whole uptime.
        LogUtils.d(tag, String.format("%s use time:%dms*******************************", message, SystemClock.uptimeMillis() - startTime));
    }

    /**
     * 删除临时目录下指定前缀的所有文件,编辑内部使用
     *
     * @param prefix 前缀
     */
    public static void cleanTempFilesByPrefix(final String prefix) {
        // Needs a non-null provider from initialize; with none, this line throws
        // NullPointerException.
        String dirPath = pathProvider.getTempPath();
        // 创建过滤器，匹配相同前缀的文件
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith(prefix);
            }
        };
        File file = new File(dirPath);
        // listFiles returns null when the directory is missing or unreadable, and then nothing is
        // deleted. Results of delete are ignored, and an empty prefix matches every entry.
        File[] files = file.listFiles(filter);
        if (files != null && files.length > 0) {
            for (File f : files) {
                if (f.exists()) {
                    f.delete();
                }
            }
        }
    }

    /**
     * 编辑内使用
     */
    public static String getAssetsFileName(String name, String ext) {
        // Makes sure the assets directory and its .nomedia file exist, then only builds the path;
        // the file itself isn't created. For name "a" and ext "png" the path ends in "/a.png".
        if (pathProvider != null) {
            File dir = new File(pathProvider.getAssetsPath());
            checkPath(dir);
            return String.format("%s/%s.%s", dir.getAbsolutePath(), name, ext);
        } else {
            return null;
        }

    }

    /**
     * 编辑内部使用
     */
    public static boolean getDebuggable() {
        return debuggable;
    }

    /**
     * 获取文件日志 編輯内内部使用
     */
    public static String getFileLogPath() {

        if (pathProvider != null) {
            return pathProvider.getFileLogPath();
        } else {
            return null;
        }

    }

    /**
     * 取file 文件中md5
     */
    public static String getFileMD5(File file) {
        // Returns null for a missing path or a directory, and also for any failure while reading
        // or digesting.
        if (!file.isFile()) {
            return null;
        }
        MessageDigest digest = null;
        FileInputStream in = null;
        byte buffer[] = new byte[1024];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e1) {
                }
            }
            return null;
        }
        // Signum 1 keeps the digest positive; %032x keeps its leading zeros, so the result is
        // always 32 characters.
        BigInteger bigInt = new BigInteger(1, digest.digest());
        return String.format("%032x", bigInt);
    }

    /**
     * 获取apk文件大小
     */
    public static String getFormatPackageSizeInfo(Context context) {
        String sizeCode;
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), 0);
            // The size is the byte length of the installed APK as a decimal string; any failure,
            // such as a package lookup error, gives "0".
            sizeCode = "" + new File(applicationInfo.publicSourceDir).length();
        } catch (Exception e) {
            sizeCode = "0";
        }
        return sizeCode;
    }

    /**
     * 取文件后应取 mimetype or m3u8
     */
    public static String getMimeType(String path) {
        String extension;
        if (path.startsWith("asset://")) {
            extension = getExtension(path);
        } else {
            extension = getExtension(new File(path));
        }
        if (extension == null) {
            return "file/*";
        } else {
            String mime = MimeTypes.guessMimeTypeFromExtension(extension);
            if (!TextUtils.isEmpty(mime)) {
                return mime;
            } else {
                return "file/*";
            }
        }
    }

    /**
     * 按utf-8字节计算字符串的哈希值
     */
    public static int getStringHashCode(String uri) {
        int result = 0;
        if (uri.length() == 0) {
            return result;
        }
        try {
            byte[] bytes = uri.getBytes("utf-8");
            for (int i = 0; i < bytes.length; i++) {
                // Each UTF-8 byte is masked to its low 7 bits. For ASCII text the result therefore
                // matches String.hashCode, e.g. "ab" gives 31 * 97 + 98 = 3105, while a byte such
                // as 0xC3 adds only 67. Overflow wraps silently, and an empty string returns 0
                // before any encoding.
                result = 31 * result + (bytes[i] & 127);
            }
        } catch (UnsupportedEncodingException e) {
        }
        return result;
    }

    /**
     * 取不重复的文件名称
     */
    public static String getTempFileNameForSdcard(String prefix, String suffix) {
        if (pathProvider != null) {
            return pathProvider.getTempFileNameForSdcard(prefix, suffix);
        } else {
            return null;
        }

    }

    /**
     * 是否支持IceCreamSandwich 4.0以上
     */
    public static boolean hasIceCreamSandwich() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH);
    }

    /**
     * 是否支持JellyBean 4.1以上
     */
    public static boolean hasJellyBean() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN);
    }

    /**
     * 是否支持JellyBeanMR2 4.3以上，硬编解
     */
    public static boolean hasJellyBeanMR2() {
        // VideoEncodeConfig.setDefaultConfiguration uses this check to decide whether hardware
        // coding and the higher defaults apply.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2);
    }

    /**
     * 是否支持KITKAT 4.4以上
     */
    public static boolean hasKITKAT() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);
    }

    /**
     * 是否支持Lollipop 5.0以上
     */
    public static boolean hasLollipop() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    }

    /**
     * 是否支持Marshmallow 6.0以上
     */
    public static boolean hasMarshmallow() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
    }

    /**
     * 是否支持Nougat 7.0以上
     */
    public static boolean hasNougat() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N);
    }

    /**
     * 初台化是否debug状态
     *
     * @param debug         是否调试状态
     * @param pathProvider  路径
     */
    public static void initialize(Context context, boolean debug, PathProvider pathProvider) {
        // Each call replaces both static fields, so the latest caller's provider and flag take
        // effect for all helpers.
        EditorUtils.pathProvider = pathProvider;
        EditorUtils.debuggable = debug;
    }

    /**
     * 路径提供者，由外部实现
     */

    public interface PathProvider {
        /**
         * 获取外置Assets目录
         */
        String getAssetsPath();

        /**
         * 获取生成文件日志目录,错误信息
         */
        String getFileLogPath();

        // 基于Sdcard产生一个不重复的文件名
        String getTempFileNameForSdcard(String prefix, String suffix);

        // 临时目录
        String getTempPath();

    }
}
