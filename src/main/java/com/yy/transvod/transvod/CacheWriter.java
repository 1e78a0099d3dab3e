/*
 * Writes downloaded media chunks into a cache file for one URL, each at its own byte offset, and
 * detects when the whole file has arrived. handleMessage drives the work: message 1 opens the file
 * for a URL, creating it if needed, and message 2 carries a "pos" offset and "data" bytes that are
 * written with seek and recorded as a covered zone. Zones are kept sorted and merged. When a
 * single zone spans from 0 to the size given to setCacheSizeInByte, the URL is marked as cached in
 * shared preferences and the player callback is told. quit closes the file and resets the sizes;
 * if the download never completed, it asks the cache manager to delete files on a background
 * executor.
 */
package com.yy.transvod.transvod;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;

import com.yy.transvod.api.IVodPlayer;
import com.yy.transvod.api.VodConfig;
import com.yy.transvod.utils.FileCheckUtil;
import com.yy.transvod.utils.LightService;
import com.yy.transvod.utils.TLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CacheWriter {
    private static final String TAG = "CacheWriter";

    private CacheManager mCacheManager = null;
    private String mMediaUrl = null;
    private Context mContext = null;
    private long mMediaSizeInByte = 0;
    private long mCacheSizeInByte = 0;
    private RandomAccessFile mBufferFile = null;
    /**
     * Set once every byte is present. After that, chunks are ignored and quit keeps the files.
     */
    private boolean mCompleteFlag = false;

    /**
     * Covered half-open byte ranges [start, end). After a merge they are sorted by start and do
     * not overlap.
     */
    private List<BufferZone> mBufferZoneList = new ArrayList<BufferZone>();

    /**
     * Starts as an empty weak reference, so notifyDownloadCompleted sends nothing until
     * setVodPlayerCallback supplies a callback.
     */
    private WeakReference<IVodPlayer.Callback> mVodPlayerCallbackRef = new WeakReference<IVodPlayer.Callback>(null);

    public CacheWriter(CacheManager cacheManager, Context context) {
        mContext = context;
        mCacheManager = cacheManager;
    }

    public void handleMessage(Message msg) {
        switch (msg.what) {
        case 1:
            synchronized (this) {
                // Cleared under the lock so that chunks for the newly opened URL are handled
                // again.
                mCompleteFlag = false;
                createBufferFile((String) msg.obj);
            }
            break;

        case 2:
            // Once the cache is complete, later chunks are dropped without being written.
            if (!mCompleteFlag) {
                Bundle bundle = msg.getData();
                long offset = bundle.getLong("pos");
                byte[] buffer = bundle.getByteArray("data");

                synchronized (this) {
                    // Added before the write is tried. The total is only used for logging in
                    // updateCacheMap.
                    mCacheSizeInByte += buffer.length;
                    // Only a chunk that was written counts toward completion. The end offset is
                    // exclusive: a 100-byte chunk at offset 0 covers [0, 100).
                    if (randomSaveFile(buffer, offset) && isFileCacheComplete(offset, offset + buffer.length)) {
                        updateCacheMap();
                        notifyDownloadCompleted();
                        mCompleteFlag = true;
                    }
                }
            }

            break;
        }
    }

    /**
     * The key is the last path component of the URL, stored as true in the preferences file named
     * by VodConfig. commit is synchronous, and its result is only logged.
     */
    private void updateCacheMap() {
        if (mMediaUrl != null) {
            String cacheKey = FileCheckUtil.getLastPathComponent(mMediaUrl);

            SharedPreferences preferences = mContext.getSharedPreferences(
                    VodConfig.getInstance().getCacheMap(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(cacheKey, true);
            boolean ret = editor.commit();
            TLog.info(
                    this,
                    String.format(
                            "succeed to save cache file. result:%s\nmMediaSizeInByte:%d, %s\nmCacheSizeInByte:%d, %s\n", //$NON-NLS-1$
                            ret ? "true" : "false", mMediaSizeInByte, mMediaUrl, mCacheSizeInByte, //$NON-NLS-1$
                            CacheManager.getCacheFilePathByURL(mMediaUrl)));
        }
    }

    private void notifyDownloadCompleted() {
        // mMediaUrl is copied to a local so that the null check and the message see the same
        // value. The URL is sent as the message obj.
        IVodPlayer.Callback callback = mVodPlayerCallbackRef.get();
        String mediaUrl = mMediaUrl;
        if (callback != null && mediaUrl != null) {
            callback.handleMessage(Message.obtain(null, 5101, mediaUrl));
        }
    }

    /**
     * Sets mMediaSizeInByte, the total media length. Completion is measured against it, and it is
     * compared to the cache limit.
     */
    public void setCacheSizeInByte(long cacheSize) {
        mMediaSizeInByte = cacheSize;
    }

    private void createBufferFile(String url) {
        // Media larger than the limit is not cached. mMediaUrl and mBufferFile stay unchanged, so
        // later chunks fail in randomSaveFile.
        if (mMediaSizeInByte > mCacheManager.getMaxCacheLength()) {
            return;
        }
        mMediaUrl = url;
        String strFilePath = CacheManager.getCacheFilePathByURL(mMediaUrl);
        File file = new File(strFilePath);

        try {
            // Only a missing file makes the manager delete files before the new file is created.
            // An existing file is reopened as it is, so earlier bytes stay on disk.
            if (file != null && !file.exists()) {
                mCacheManager.deleteFilesAndIndex(2);
                file.getParentFile().mkdirs();
                file.createNewFile();
                TLog.info(
                        this,
                        String.format("create cache file. size:%d, \nurl:%s\ncache:%s", mMediaSizeInByte, url, strFilePath));
            }

            // Mode "rw" allows both reads and writes and does not truncate an existing file.
            mBufferFile = new RandomAccessFile(file, "rw");
        } catch (IOException e) {
            TLog.error(this, "file.createNewFile() failed. " + e.getMessage() + ". " + strFilePath);
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when the chunk was written to the cache file.
     */
    private boolean randomSaveFile(byte[] buffer, long offset) {
        try {
            if (mBufferFile == null) {
                TLog.error(this, "video cache mBufferFile is null,randomSaveFile exit.");
                return false;
            }

            // The limit is checked again on every chunk because the media size can be set after
            // the file was opened. When over the limit, the file is closed and dropped, so later
            // chunks are skipped.
            if (mMediaSizeInByte > mCacheManager.getMaxCacheLength() && mBufferFile != null) {
                mBufferFile.close();
                mCacheManager.deleteFilesAndIndex(1);
                mBufferFile = null;
                return false;
            }

            if (mBufferFile != null) {
                mBufferFile.seek(offset);
                mBufferFile.write(buffer);
                return true;
            }
        } catch (FileNotFoundException ex) {
            TLog.error(this, "video cache FileNotFoundException,randomSaveFile exit.");
        } catch (IOException e) {
            TLog.error(this, "video cache IOException,randomSaveFile exit.");
        }
        return false;
    }

    public void setVodPlayerCallback(WeakReference<IVodPlayer.Callback> ref) {
        mVodPlayerCallbackRef = ref;
    }

    /**
     * Closing and resetting happen under the same lock that handleMessage holds while writing, so
     * a chunk is not cut off halfway.
     */
    public void quit() {
        TLog.info(this, "enter.");
        if (mBufferFile != null) {
            synchronized (this) {
                try {
                    mBufferFile.close();
                } catch (IOException e) {
                    TLog.error(this, "video cache releaseBufferFile exception.");
                }
                mBufferZoneList.clear();
                mBufferFile = null;
                mMediaSizeInByte = 0;
                mCacheSizeInByte = 0;
            }
        }

        // Cleared so that updateCacheMap and notifyDownloadCompleted do nothing after quit.
        mMediaUrl = null;

        // An incomplete cache is deleted on the LightService executor instead of on the calling
        // thread.
        if (!mCompleteFlag) {
            LightService.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    mCacheManager.deleteFilesAndIndex(1);
                }
            });
        }

        TLog.info(this, "leave.");
    }

    /**
     * Example with a media size of 300: zones [0,100) and [200,300) exist, and a chunk [100,200)
     * arrives. Sorting and merging give [0,300), which matches the media size, so the result is
     * true.
     */
    private boolean isFileCacheComplete(long start, long end) {
        mBufferZoneList.add(new BufferZone(start, end));
        Collections.sort(mBufferZoneList, new Comparator<BufferZone>() {
            @Override
            public int compare(BufferZone arg0, BufferZone arg1) {
                return (int) (arg0.mStart - arg1.mStart);
            }
        });

        mergeZoneList();

        // A media size of 0 never counts as complete, even when data has been written.
        return mMediaSizeInByte != 0 && mBufferZoneList != null && mBufferZoneList.size() == 1
                && mBufferZoneList.get(0).mStart == 0 && mBufferZoneList.get(0).mEnd == mMediaSizeInByte;
    }


    /**
     * Walks the sorted list. A zone whose start is at or before the previous zone's end is
     * absorbed by extending that end in place. For example, [0,100), [100,150), [120,300) become
     * [0,300), while [0,100) and [101,200) stay apart.
     */
    private void mergeZoneList() {
        BufferZone lastZone = null;
        List<BufferZone> list = new ArrayList<BufferZone>();

        // Fewer than two zones leaves nothing to merge.
        if (mBufferZoneList == null || mBufferZoneList.size() < 2) {
            return;
        }

        for (BufferZone zone : mBufferZoneList) {
            if (lastZone == null || lastZone.mEnd < zone.mStart) {
                list.add(zone);
                lastZone = zone;
            } else {
                if (lastZone.mEnd < zone.mEnd) {
                    lastZone.mEnd = zone.mEnd;
                }
            }
        }

        mBufferZoneList = list;
    }

    /**
     * mEnd is changed in place by mergeZoneList when zones join.
     */
    private class BufferZone {
        public long mStart;
        public long mEnd;

        public BufferZone(long start, long end) {
            mStart = start;
            mEnd = end;
        }
    }
}
