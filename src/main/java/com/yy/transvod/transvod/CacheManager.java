/*
 * Maps each media URL to one file in a single cache directory and tracks finished downloads in a
 * SharedPreferences index keyed by the file name. getCacheFileByURL reports a file only when its
 * index flag is true and the file exists. deleteFilesAndIndex and deleteCache remove files
 * together with their index entries. Every path goes through getCacheDir, which refreshes the
 * static default dir whenever it is given a context. Deletions lock on CacheManager.class, so two
 * prunes never interleave on the same directory.
 */
package com.yy.transvod.transvod;

import android.content.Context;
import android.content.SharedPreferences;

import com.yy.transvod.api.VodConfig;
import com.yy.transvod.utils.FileCheckUtil;
import com.yy.transvod.utils.TLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The media cache: one file per URL, named by the URL's last path component, in VodConfig's cache
 * dir (or the context's cache dir plus CACHE_FOLDER when none is set). The index is the
 * SharedPreferences named VodConfig.getCacheMap(), where CacheWriter marks a file complete.
 */
public class CacheManager {
    /**
     * Media larger than this many bytes is streamed, not cached.
     */
    public static final long MAX_CACHE_LENGTH = 100L * 1024 * 1024;
    /**
     * Before a new file, the oldest complete files go while the cache dir holds more than this.
     */
    public static final long MAX_CACHE_TOTAL = 500L * 1024 * 1024;
    private static final String CACHE_FOLDER = "transvod";

    /**
     * Set from the last context seen, and reused by calls that pass null, such as
     * getCacheFilePathByURL.
     */
    private static String sDefaultCacheDir = null;

    private Context mContext = null;

    public CacheManager(Context context) {
        mContext = context;
        // Called only to record the default dir from the context; the returned path is dropped.
        getCacheDir(context);
    }

    /**
     * A dir set in VodConfig always wins; the context only refreshes the fallback, so while
     * VodConfig has a dir the context's cache dir is never returned.
     */
    private static synchronized String getCacheDir(Context context) {
        if (context != null) {
            sDefaultCacheDir = new File(context.getCacheDir(), CACHE_FOLDER).getPath();
        }
        String dir = VodConfig.getInstance().getCacheDir();
        return dir != null ? dir : sDefaultCacheDir;
    }

    private static SharedPreferences getIndex(Context context) {
        return context.getSharedPreferences(VodConfig.getInstance().getCacheMap(), Context.MODE_PRIVATE);
    }

    public static String getCacheFilePathByURL(String url) {
        return getCacheDir(null) + "/" + FileCheckUtil.getLastPathComponent(url);
    }

    /**
     * The cache file of a URL whose download is complete, else null.
     */
    public static String getCacheFileByURL(Context context, String url) {
        // Refreshes the default dir first, so the null-context call inside getCacheFilePathByURL
        // sees it.
        getCacheDir(context);
        String path = getCacheFilePathByURL(url);
        // Both checks are needed: a true flag whose file is gone gives null, and so does a file on
        // disk with no flag.
        if (getIndex(context).getBoolean(FileCheckUtil.getLastPathComponent(url), false) && new File(path).exists()) {
            return path;
        }
        return null;
    }

    public static void deleteCache(Context context) {
        synchronized (CacheManager.class) {
            File[] files = new File(getCacheDir(context)).listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
            // commit writes synchronously, so the cleared index is stored before the lock is
            // released.
            getIndex(context).edit().clear().commit();
        }
    }

    public long getMaxCacheLength() {
        return MAX_CACHE_LENGTH;
    }

    /**
     * Mode 1 deletes the files whose download is not complete. Mode 2 deletes the oldest complete
     * files and their index entries while the cache dir holds more than MAX_CACHE_TOTAL.
     */
    public void deleteFilesAndIndex(int mode) {
        synchronized (CacheManager.class) {
            // A missing dir makes listFiles return null, and then neither mode does anything.
            File[] files = new File(getCacheDir(mContext)).listFiles();
            if (files == null) {
                return;
            }
            SharedPreferences index = getIndex(mContext);
            List<File> complete = new ArrayList<File>();
            long total = 0;
            for (File file : files) {
                // A file counts as complete only when its name has a true flag; a false or absent
                // entry marks a partial file.
                if (index.getBoolean(file.getName(), false)) {
                    complete.add(file);
                } else if (mode == 1) {
                    TLog.info(this, "delete partial cache " + file.getName());
                    file.delete();
                }
                // Every file is added, so in mode 2 the partial files, which are kept, still count
                // toward the total and push complete ones out.
                total += file.length();
            }
            if (mode != 2) {
                return;
            }

            // Sorted oldest first by modification time, so eviction starts from the oldest:
            // complete files of 300, 200 and 100 MiB, in that order and 600 MiB in total, lose
            // only the 300 MiB one, which leaves 300 MiB.
            Collections.sort(complete, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return Long.compare(a.lastModified(), b.lastModified());
                }
            });
            SharedPreferences.Editor editor = index.edit();
            for (File file : complete) {
                // Checked before each deletion, so the pass stops as soon as the total is at or
                // below 500 MiB.
                if (total <= MAX_CACHE_TOTAL) {
                    break;
                }
                total -= file.length();
                TLog.info(this, "delete old cache " + file.getName());
                file.delete();
                editor.remove(file.getName());
            }
            // A single commit covers every key removed in the loop.
            editor.commit();
        }
    }
}
