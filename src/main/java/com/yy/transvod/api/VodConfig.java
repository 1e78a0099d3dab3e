/*
 * Holds one shared set of player settings behind getInstance: the cache directory, the cache index
 * name, a decoder choice for each of two slots, the hard H.265 switch and the three render modes.
 * Values are plain fields with getters and setters. Nothing is validated or persisted, so the
 * settings last only as long as the process.
 */
package com.yy.transvod.api;

/**
 * Process-wide player settings. A render made later starts from the modes stored here.
 */
public class VodConfig {
    private static final VodConfig sInstance = new VodConfig();

    /**
     * The SharedPreferences name of the cache index: media file name to true once complete.
     */
    private static final String CACHE_MAP = "transvod_cache_map";

    /**
     * Null until setCacheDir is called.
     */
    private String mCacheDir = null;
    /**
     * Decoder choice for each of the two settings VodPlayer writes: 0 default, 2 after a hard
     * decoder error.
     */
    private final int[] mCodecType = new int[2];
    /**
     * On by default.
     */
    private boolean mHardH265DecodeEnable = true;
    private int mDisplayMode = 0;
    private int mRotateMode = 0;
    private int mOrientateMode = 0;

    public static VodConfig getInstance() {
        return sInstance;
    }

    public String getCacheDir() {
        return mCacheDir;
    }

    public void setCacheDir(String cacheDir) {
        mCacheDir = cacheDir;
    }

    public String getCacheMap() {
        return CACHE_MAP;
    }

    /**
     * first selects slot 0, otherwise slot 1; both slots start at 0.
     */
    public void setCodecType(boolean first, int codecType) {
        mCodecType[first ? 0 : 1] = codecType;
    }

    public int getCodecType(boolean first) {
        return mCodecType[first ? 0 : 1];
    }

    public void setHardH265DecodeEnable(boolean enable) {
        mHardH265DecodeEnable = enable;
    }

    public boolean isHardH265DecodeEnable() {
        return mHardH265DecodeEnable;
    }

    public int getDisplayMode() {
        return mDisplayMode;
    }

    public void setDisplayMode(int mode) {
        mDisplayMode = mode;
    }

    public int getRotateMode() {
        return mRotateMode;
    }

    public void setRotateMode(int mode) {
        mRotateMode = mode;
    }

    public int getOrientateMode() {
        return mOrientateMode;
    }

    public void setOrientateMode(int mode) {
        mOrientateMode = mode;
    }
}
