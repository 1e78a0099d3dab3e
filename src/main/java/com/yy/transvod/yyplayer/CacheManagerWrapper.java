/*
 * Static pass-throughs to the SDK cache. Setting the cache directory goes to the VodConfig
 * singleton, while deleting the cache and finding the cached file for a URL go to CacheManager
 * with the caller's Context.
 */
package com.yy.transvod.yyplayer;

import android.content.Context;

import com.yy.transvod.api.VodConfig;
import com.yy.transvod.transvod.CacheManager;

public final class CacheManagerWrapper {

    public static void setCacheDir(String path) {
        VodConfig.getInstance().setCacheDir(path);
    }

    public static void deleteCache(Context context) {
        CacheManager.deleteCache(context);
    }

    public static String getCacheFileByURL(Context context, String url) {
        return CacheManager.getCacheFileByURL(context, url);
    }
}
