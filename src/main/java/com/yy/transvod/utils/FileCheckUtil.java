/*
 * Reduces a URL or path to the name used for its cache file and its index key.
 */
package com.yy.transvod.utils;

public class FileCheckUtil {
    /**
     * The last path segment of a URL or path, without query or fragment:
     * "http://h/a/b.mp4?x=1" gives "b.mp4".
     */
    public static String getLastPathComponent(String url) {
        String path = url;
        // The fragment is cut first, so a '?' inside it, as in a/b.mp4#t?x, cannot cut the path
        // early.
        int end = path.indexOf('#');
        if (end >= 0) {
            path = path.substring(0, end);
        }
        end = path.indexOf('?');
        if (end >= 0) {
            path = path.substring(0, end);
        }
        // With no '/', lastIndexOf gives -1, so the whole string is kept.
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
