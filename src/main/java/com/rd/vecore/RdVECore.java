/*
 * Keeps SDK-wide static state and its one-time setup. initialize checks the CPU, returns quietly
 * on non-ARM, requires a key and secret, and then starts the cache, editor, recorder and
 * image-reader engines. It sets initialized only at the very end. The class also holds registries:
 * MV themes unzipped into a cache folder named by the path hash, TTF name-to-path entries, a
 * Typeface cache, and custom filter files mapped to ids. recycle empties the MV, font and cache
 * state, but leaves custom filters and the initialized flag as they are. findThemeById and
 * getMediaObjects let other SDK code look up registered MVs and their music.
 */
package com.rd.vecore;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.SparseArray;

import com.rd.ireader.ExImageReader;
import com.rd.lib.utils.CoreUtils;
import com.rd.lib.utils.CpuInfoReader;
import com.rd.lib.utils.FileUtils;
import com.rd.lib.utils.LogUtil;
import com.rd.recorder.api.RecorderCore;
import com.rd.vecore.exception.InitializeException;
import com.rd.vecore.models.MVInfo;
import com.rd.vecore.models.theme.MvTheme;
import com.rd.vecore.models.theme.ThemeInfo2;
import com.rd.vecore.models.theme.ThemeManager;
import com.rd.vecore.utils.subtitle.CacheSettings;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.utils.EditorUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * SDK的初始化类.
 * <p/>
 * 主要提供初始化,若要释放资源调用 {@link #recycle()}
 */
public final class RdVECore {

    /**
     * This is passed to LogUtil.setTag during initialize.
     */
    private static String TAG = "rdVECore";
    /**
     * 不使用MV. 或未设置MV. 该参数可作为mvId的默认值。
     */
    public final static int DEFAULT_MV_ID = 0;

    /**
     * 是否使用软解码。默认硬解。
     */
    public static boolean mForceSWDecoder = false;

    /**
     * This is set only after every initialize step succeeds, and recycle never clears it.
     */
    private static boolean initialized = false;
    private static String sdkVersion = "1.0";

    /**
     * Maps a font name to its file path, filled by registerTTF.
     */
    private static HashMap<String, String> ttfPaths = new HashMap<String, String>();
    /**
     * Caches Typefaces keyed by file path, so each font file is loaded once.
     */
    private static HashMap<String, Typeface> typefaces = new HashMap<String, Typeface>();

    private static ArrayList<MvTheme> mvs = new ArrayList<MvTheme>();
    /**
     * Maps a filter id to its registered path.
     */
    private static SparseArray<String> customFilterPaths = new SparseArray<String>();
    /**
     * Reverse index from path.hashCode() to id, used so a path already registered returns its
     * existing id.
     */
    private static SparseArray<Integer> customFilterIds = new SparseArray<Integer>();
    // Next custom filter id: never reused, even after an unregister.
    private static int nextCustomFilterId = 111;

    /**
     * This is updated on every initialize call, before the already-initialized check.
     */
    private static boolean supportedCpu;

    public static boolean isInitialized() {
        return initialized;
    }

    public static void initialize(Context context, String cacheDir, String key,
                                  String secret, boolean debug) throws InitializeException {
        // Defaults to hardware decoding.
        initialize(context, cacheDir, key, secret, debug, false);
    }

    /**
     * 初始化SDK.
     * 需要在application中初始化成功后再使用该SDK.
     *
     * @param context
     * @param cacheDir    内部使用的私有缓存目录
     * @param key         注册申请的key
     * @param secret      注册申请的secret
     * @param debug       是否开启调试日志
     * @param forceSWDcoder 强制使用软解码，默认使用硬解
     * @throws InitializeException
     */
    public static void initialize(Context context, String cacheDir, String key,
                                  String secret, boolean debug, boolean forceSWDcoder) throws InitializeException {
        try {
            // CPU info and CoreUtils are set up even when the CPU later turns out to be
            // unsupported.
            CpuInfoReader.readCpuAllInfo();
            CoreUtils.init(context.getApplicationContext());
            if (!CpuInfoReader.isARMCPU()) {  //暂时不支持除arm架构cpu.
                supportedCpu = false;
                LogUtil.w("Not supported cpu architecture");
                // An unsupported CPU returns without an exception. Callers must check
                // isSupportCPUArch or isInitialized.
                return;
            } else {
                supportedCpu = true;
            }
            if (isInitialized()) {
                LogUtil.w("RdVECore be initialized.................");
                // A repeat call keeps the first configuration, so new debug and decoder flags are
                // ignored.
                return;
            }
            if (TextUtils.isEmpty(key) || TextUtils.isEmpty(secret)) {
                throw new InitializeException(
                        "RdVECore,initialize appKey or appSecret is null");
            }

            CacheSettings.init(context, cacheDir);
            RecorderCore.setDebugable(debug);
            LogUtil.enableDebug(debug);
            LogUtil.setTag(TAG);
            // CacheSettings.init must come first because the path provider and recorder log path
            // below come from it.
            EditorUtils.initialize(context, debug, CacheSettings
                    .getPathProvider());
            RecorderCore.initialize(context, key, secret,
                    CacheSettings.getRecorderLogPath());
            EnhanceVideoEditor.initialize(context, context.getPackageName(),
                    sdkVersion, context.getPackageName(), "");
            // The native image reader is initialised only on KitKat and later.
            if (CoreUtils.hasKitKat()) {
                ExImageReader.native_init();
            }
            clearMvs();
            ttfPaths.clear();
            typefaces.clear();
            mForceSWDecoder = forceSWDcoder;
            // Because this is set last, any failure above leaves it false and a later call runs
            // the full setup again.
            initialized = true;
        } catch (java.lang.UnsatisfiedLinkError e) {
            // A native library failure is an Error, not an Exception, so it needs its own catch to
            // be wrapped.
            throw new InitializeException("Library .so load failed.", e);
        } catch (Exception e) {
            throw new InitializeException(e);
        }
    }

    static List<MediaObject> getMediaObjects(ThemeInfo2 themeInfo2,
                                             boolean mute) {
        // When muted, no theme music is returned, the same as when no theme is given.
        if (mute)
            return null;

        if (themeInfo2 != null) {
            return themeInfo2.getMusicMediaObjects();
        }
        return null;
    }

    static ThemeInfo2 findThemeById(int id) {
        // An id of 0, DEFAULT_MV_ID, means no MV and is never looked up.
        if (id == DEFAULT_MV_ID || mvs == null) {
            return null;
        }
        MvTheme theme = null;
        boolean isContain = false;
        for (int i = 0, size = mvs.size(); i < size; i++) {
            theme = mvs.get(i);
            if (theme.getId() == id) {
                isContain = true;
                break;
            }
        }

        // isContain is needed because theme still holds the last list entry when no id matches.
        if (isContain && null != theme) {
            return theme.getThemeInfo();
        }
        return null;
    }

    public static void recycle() {
        // Custom filters and the initialized flag survive recycle.
        clearMvs();
        ttfPaths.clear();
        typefaces.clear();
        CacheSettings.clearCache();
    }

    private static void clearMvs() {
        if (mvs != null) {
            mvs.clear();
        }
    }

    /**
     * 注册MV.
     *
     * @param path zip的文件路径。
     */
    public static MVInfo registerMV(String path) throws JSONException,IOException {
        if (TextUtils.isEmpty(path)) {
            // An empty path registers nothing and returns null.
            return null;
        }
        MvTheme mt = null;

        // The cache folder name is the decimal hash of the path string, so the same path always
        // maps to the same folder.
        String cacheKey = Integer.toString(path.hashCode());
        File dir = new File(CacheSettings.getMvRoot() + "/" + cacheKey);

        String themeId = null;
        boolean isCache = false;

        //读取记录，有记录直接使用
        if (dir != null && dir.isDirectory()) {
            // The cache is valid only if both the directory timestamp and the theme folder's
            // timestamp pass. The theme folder is the last subdirectory, as bound on extraction;
            // without one the zip is extracted again.
            isCache = CacheSettings.isCacheValid(cacheKey, dir.lastModified());
            if (isCache) {
                File file[] = dir.listFiles();
                isCache = false;
                for (int i = 0; null != file && i < file.length; i++) {
                    if (file[i].isDirectory()) {
                        themeId = file[i].getAbsolutePath();
                        isCache = CacheSettings.isCacheValid(cacheKey,
                                file[i].lastModified());
                    }
                }
                }
        }
        if (isCache) { //有缓存情况处理
            // The cached theme is rebuilt from the last subdirectory found during the validity
            // check.
            if (!TextUtils.isEmpty(themeId)) {
                mt = new MvTheme();
                mt.setPath(themeId);
                ThemeInfo2 themeInfo = new ThemeInfo2();
                ThemeManager.getInstance().bind(themeInfo, mt, mt.getPath());
            }
        } else { //无缓存处理
            // Any stale contents are wiped before unzipping. Each subdirectory builds and binds a
            // theme and marks the key cached, and the last one remains in mt.
            FileUtils.deleteAll(dir);
            FileUtils.unzip(path, dir.getAbsolutePath());
            File file[] = dir.listFiles(); //这里有个father目录；
            if (file != null) {
                for (int i = 0; i < file.length; i++) {
                    if (file[i].isDirectory()) {

                        mt = new MvTheme();
                        mt.setPath(file[i].getAbsolutePath());

                        ThemeInfo2 themeInfo = new ThemeInfo2();
                        ThemeManager.getInstance()
                                .bind(themeInfo, mt, mt.getPath());

                        CacheSettings.markCached(cacheKey);
                    }
                }
            }
        }
        if (mt != null) {
            ThemeInfo2 themeInfo = new ThemeInfo2();
            themeInfo.setDir(mt.getPath());
            // The public id is the hash of the theme id string, and findThemeById matches against
            // it.
            themeInfo.setId(themeInfo.getThemeId().hashCode());
            themeInfo.setName(mt.getName());
            ThemeManager.getInstance().bind(themeInfo, themeInfo.getThemeId());
            ThemeInfo2 ti = mt.getThemeInfo();
            if (ti != null) {
                // Start and end times are converted from milliseconds to seconds. For example,
                // 2500 becomes 2.5.
                mt.setStartTime(ti.getStartTime() / 1000f);
                mt.setEndTime(ti.getEndTime() / 1000f);
            }
            mt.setThemeInfo(themeInfo);

            // A theme whose id is already registered is still returned but not added a second
            // time.
            if (mvs != null && null == RdVECore.findThemeById(mt.getId())) {
                mvs.add(mt);
            }

        }
        return mt;

    }

    /**
     * 注册TTF.仅当文件存在且非空时注册
     */
    public static void registerTTF(String name, String path)
            throws IOException {
        // An empty name or path, or a missing or empty file, is ignored without an error.
        // Registering the same name again overwrites its path.
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(path)) {
            File f = new File(path);
            if (f.exists() && f.length() > 0) {
                ttfPaths.put(name, path);
            }
        }
    }

    /**
     * 使用name查询TTF路径.
     * @see #registerTTF(String, String)
     */
    public static String getTTF(String name) {
        // An unregistered name gives null.
        if (ttfPaths.containsKey(name)) {
            return ttfPaths.get(name);
        }
        return null;
    }

    /**
     * 获取 Typeface，首次加载后缓存.
     */
    public static Typeface getTTFace(String path) {
        // A missing file returns null and is not cached, so a later call tries again.
        if (!typefaces.containsKey(path)) {
            if (!TextUtils.isEmpty(path)) {
                File f = new File(path);
                if (f.exists()) {
                    typefaces.put(path, Typeface.createFromFile(path));
                    return typefaces.get(path);
                }
            }
            return null;
        }
        return typefaces.get(path);
    }

    /**
     * 获取CustomFilter片段列表，内部接口
     *
     * @return
     */
    static SparseArray<String> getCustomFilterPaths() {
        // This returns the live registry, so changes made by the caller affect what the SDK sees.
        return customFilterPaths;
    }

    /**
     * 注册CustomFilter片段，可以注册多个
     *
     * @param context context
     * @param path    lsl路径：文件路径与asset路径
     * @return lsl的标识
     */
    public static int registerCustomFilter(Context context, final String path) {
        int ret = -1;
        InputStream in = null;
        if (TextUtils.isEmpty(path)) {
            return -1;
        }
        if (customFilterIds.get(path.hashCode()) != null) {
            // A repeat registration of the same path returns its existing id without reading the
            // file.
            return customFilterIds.get(path.hashCode());
        }
        try {
            if (path.startsWith("asset://") && context != null) {
                String filePath = "";
                if (path.startsWith("asset:///")) {
                    filePath = path.replace("asset:///", "");
                } else {
                    filePath = path.replace("asset://", "");
                }
                in = context.getAssets().open(filePath);
            } else {
                in = new FileInputStream(path);
            }
            if (in.available() > 0) {
                // Only a stream with bytes available is registered. Ids start at 111 and go up
                // by one per registration: the first is 111, the next 112.
                ret = nextCustomFilterId++;
                customFilterPaths.put(ret, path);
                customFilterIds.put(path.hashCode(), ret);
            }

        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
            // The stream is closed whether or not registration succeeded.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
                in = null;
            }
        }

        return ret;
    }

    /**
     * 取消注册CustomFilter
     *
     * @param id 注册CustomFilter时的标识
     * @return 返回true 删除CustomFilter成功
     */
    public static boolean unregisterCustomFilter(int id) {
        // Ids below 111 are never issued. Removing an entry clears both maps so the path can be
        // registered again under a new id.
        if (id >= 111 && customFilterPaths.get(id) != null) {
            String path = customFilterPaths.get(id);
            customFilterPaths.remove(id);
            customFilterIds.remove(path.hashCode());
            return true;
        }
        return false;
    }

    /**
     * 取消注册所有CustomFilter
     *
     * @return true 移除成功
     */
    public static boolean unregisterAllCustomFilters() {
        customFilterPaths.clear();
        customFilterIds.clear();
        return true;
    }

    /**
     * 是否支持当前cpu
     *
     * @return
     */
    public static boolean isSupportCPUArch() {
        // This is false until initialize has run and found an ARM CPU.
        return supportedCpu;
    }

    /**
     * 返回当前版本号
     *
     * @return
     */
    public static String getVersion() {
        return "1.0.2410286(RC)";
    }

    /**
     * 返回版本号
     *
     * @return
     */
    public static int getVersionCode() {
        return 24;
    }
}
