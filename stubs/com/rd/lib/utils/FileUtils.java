// Stand-in for the video SDK base library's FileUtils: deleting file trees and extracting zips.
package com.rd.lib.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtils {

    /** Removes a file or a whole folder tree. */
    public static void deleteAll(File file) {
        if (file == null) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }

    public static void deleteAll(String path) {
        if (path != null) {
            deleteAll(new File(path));
        }
    }

    /** Extracts every entry of the zip under destDir; an entry that would land outside it is refused. */
    public static void unzip(String zipPath, String destDir) throws IOException {
        File root = new File(destDir).getCanonicalFile();
        ZipFile zip = new ZipFile(zipPath);
        try {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File out = new File(root, entry.getName()).getCanonicalFile();
                if (!out.getPath().startsWith(root.getPath() + File.separator)) {
                    throw new IOException("Zip entry outside the target: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                InputStream is = zip.getInputStream(entry);
                OutputStream os = new FileOutputStream(out);
                try {
                    copy(is, os);
                } finally {
                    is.close();
                    os.close();
                }
            }
        } finally {
            zip.close();
        }
    }

    /** Copies the rest of in to out; closes neither. */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
    }
}
