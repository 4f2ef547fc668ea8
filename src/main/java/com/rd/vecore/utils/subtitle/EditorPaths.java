package com.rd.vecore.utils.subtitle;

import android.content.Context;

import com.rd.xpk.editor.utils.EditorUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

/**
 * The SDK's work folders: root/temp, root/log, root/assets and root/mv, each with a .nomedia
 * file. The root is the folder given to init, else the app's external (or internal) files
 * folder.
 */
public class EditorPaths {

    /**
     * Stays unset until init succeeds. Every directory getter throws while it is null, except
     * clearTempFiles.
     */
    private static File root;

    public static void init(Context context, File rootDir) throws IllegalAccessException {
        if (rootDir == null) {
            // The fallback order is the given folder, then the external files folder, then the
            // internal one. The external one is null when shared storage is unavailable.
            rootDir = context.getExternalFilesDir(null);
            if (rootDir == null) {
                rootDir = context.getFilesDir();
            }
        }
        EditorUtils.checkPath(rootDir);
        // A failed check throws and leaves root as it was, so a folder that fails this check never
        // becomes the root.
        if (!rootDir.isDirectory() || !rootDir.canWrite()) {
            throw new IllegalAccessException("Cannot write to " + rootDir);
        }
        root = rootDir;
    }

    private static String dir(String name) {
        if (root == null) {
            throw new IllegalStateException("EditorPaths.init has not run");
        }
        File dir = new File(root, name);
        EditorUtils.checkPath(dir);
        return dir.getAbsolutePath();
    }

    public static String getTempDirectory() {
        return dir("temp");
    }

    public static String getTempPath() {
        return getTempDirectory();
    }

    public static String getLogDirectory() {
        return dir("log");
    }

    public static String getFileLogPath() {
        return getLogDirectory();
    }

    public static String getAssetsPath() {
        return dir("assets");
    }

    public static String getMvDirectory() {
        return dir("mv");
    }

    /**
     * A file in a sub folder of the root ("" for the root itself).
     */
    public static String getPath(String subDir, String name) {
        // "" resolves to the root itself, and a null subDir throws.
        return new File(dir(subDir), name).getAbsolutePath();
    }

    /**
     * A stable temp file name: the same name and ext give the same path.
     */
    public static String getTempFilePath(String name, String ext) {
        return new File(getTempDirectory(), name + "." + ext).getAbsolutePath();
    }

    /**
     * A new, not yet used temp file name.
     */
    public static String getTempFileNameForSdcard(String prefix, String suffix) {
        try {
            // createTempFile creates the empty file, so the name is taken on return. A prefix
            // under three characters throws IllegalArgumentException, which is not caught.
            File file = File.createTempFile(prefix, "." + suffix, new File(getTempDirectory()));
            return file.getAbsolutePath();
        } catch (IOException e) {
            // Returns null when the file cannot be created.
            return null;
        }
    }

    /**
     * Deletes the temp files whose names start with the prefix (none before init).
     */
    public static void clearTempFiles(final String prefix) {
        if (root == null) {
            return;
        }
        File[] files = new File(getTempDirectory()).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // An empty prefix matches, and so deletes, every temp file.
                return name.startsWith(prefix);
            }
        });
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }
}
