/*
 * Stand-in for the GL renderer's EGL context, which is not rebuilt here (see README): it only
 * tells whether the GL thread has set it up.
 */
package com.yy.transvod.opengles;

public class EglCore {
    private volatile boolean mAvailable = false;

    void setUp() {
        mAvailable = true;
    }

    void release() {
        mAvailable = false;
    }

    public boolean available() {
        return mAvailable;
    }
}
