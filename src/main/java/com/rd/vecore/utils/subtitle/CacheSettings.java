/*
 * Static holder for a private SharedPreferences store of per-key timestamps and for directory
 * lookups passed through to EditorPaths. init opens the store, sets up EditorPaths with the
 * optional cache directory, and asks it to clear temp files with the sub_ and sub_text_ prefixes;
 * clearCache repeats that clearing later. markCached records the current time under a key, and
 * isCacheValid compares a build time against that record.
 */
package com.rd.vecore.utils.subtitle;

import android.content.Context;
import android.content.SharedPreferences;

import com.rd.xpk.editor.utils.EditorUtils;

import java.io.File;

public class CacheSettings {

	private static SharedPreferences preferences;

	/**
	 * Must run before the other methods. Until it has run, isCacheValid always returns false and
	 * markCached does nothing. A null directory is passed on as null.
	 */
	public static void init(Context c, String sdcardCacheDir) throws IllegalAccessException {
		File sdcardCacheDirFile = null != sdcardCacheDir ? new File(sdcardCacheDir) : null;

		preferences = c.getSharedPreferences("coreData", Context.MODE_PRIVATE);
		EditorPaths.init(c, sdcardCacheDirFile);
		EditorPaths.clearTempFiles("sub_");
		EditorPaths.clearTempFiles("sub_text_");
	}

	public static EditorUtils.PathProvider getPathProvider() {
		return pathProvider;
	}

	public static String getTempPath() {
		return EditorPaths.getTempDirectory();
	}

	public static String getFileLogPath() {
		return EditorPaths.getLogDirectory();
	}

	/**
	 * The recorder's log folder.
	 */
	public static String getRecorderLogPath() {
		return EditorPaths.getPath("log", "recorder");
	}

	/**
	 * Where MV zips are extracted (no trailing slash).
	 */
	public static String getMvRoot() {
		return EditorPaths.getMvDirectory();
	}

	public static boolean isCacheValid(String key, long buildTime) {
		if (null != preferences) {
			// A key never marked reads as 0, so any positive build time counts as stale. Example:
			// marked at 5000 ms, a build time of 4000 gives true and 6000 gives false.
			return buildTime <= preferences.getLong(key, 0);
		}
		return false;
	}

	public static void markCached(String key) {
		if (null != preferences) {
			SharedPreferences.Editor editor = preferences.edit();
			if (null != editor) {
				editor.putLong(key, System.currentTimeMillis());
				// commit writes synchronously, and its success flag is not checked.
				editor.commit();
			}
		}
	}

	/**
	 * Adapter that forwards each PathProvider call to EditorPaths; it is created when the class
	 * loads, so getPathProvider returns it even before init.
	 */
	private static EditorUtils.PathProvider pathProvider = new EditorUtils.PathProvider() {

		@Override
		public String getTempPath() {
			return EditorPaths.getTempPath();
		}

		@Override
		public String getTempFileNameForSdcard(String prefix, String suffix) {
			return EditorPaths.getTempFileNameForSdcard(prefix, suffix);
		}

		@Override
		public String getFileLogPath() {
			return EditorPaths.getFileLogPath();
		}

		@Override
		public String getAssetsPath() {
			return EditorPaths.getAssetsPath();
		}
	};

	public static void clearCache() {
		EditorPaths.clearTempFiles("sub_");
		EditorPaths.clearTempFiles("sub_text_");
	}

}
