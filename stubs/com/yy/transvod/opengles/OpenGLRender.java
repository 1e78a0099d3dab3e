/*
 * Stand-in for the GL video renderer, which is not rebuilt here (see README). Its GL thread keeps
 * what the views send it (2401 surface created, 2402 window released, 2404 size, 2405 frame
 * arrived) and the modes and clear colour it is given, and it reports the first frame presented
 * for each URL. It draws nothing.
 */
package com.yy.transvod.opengles;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.View;

import com.yy.transvod.api.IVideoRender;
import com.yy.transvod.api.VodConfig;

public abstract class OpenGLRender implements IVideoRender {
    protected final Object mLock = new Object();
    protected Handler mGLThread = null;
    protected EglCore mEglCore = null;
    protected int mPlayerUID = 0;

    protected volatile Object mWindow = null;
    protected volatile int mWidth = 0;
    protected volatile int mHeight = 0;
    protected volatile int mFrameCount = 0;
    protected volatile boolean mRenderAvailable = false;
    protected int mDisplayMode = 0;
    protected int mRotateMode = 0;
    protected int mOrientateMode = 0;
    protected float[] mClearColor = {0f, 0f, 0f, 1f};

    private HandlerThread mThread = null;
    private IVideoRender.Callback mCallback = null;
    private String mPresentedUrl = null;

    public void init(Context ctx, Object view, int playerUID) {
        mPlayerUID = playerUID;
        VodConfig config = VodConfig.getInstance();
        setMode(config.getDisplayMode(), config.getRotateMode(), config.getOrientateMode());

        mEglCore = new EglCore();
        mThread = new HandlerThread("gl-render-" + playerUID);
        mThread.start();
        mGLThread = new Handler(mThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 2401:
                        mWindow = getWindow();
                        break;
                    case 2402:
                        mWindow = null;
                        break;
                    case 2404:
                        mWidth = msg.arg1;
                        mHeight = msg.arg2;
                        break;
                    case 2405:
                        mFrameCount++;
                        break;
                }
            }
        };
        mGLThread.post(new Runnable() {
            @Override
            public void run() {
                mEglCore.setUp();
            }
        });
    }

    public abstract View getView();

    public abstract Object getWindow();

    public abstract void replaceView(Object view);

    public void releaseSurfaceTexture() {
    }

    protected void updateRenderAvailable(boolean available) {
        mRenderAvailable = available;
    }

    /**
     * The engine reports each frame it presents; the first one after a new URL (or after
     * clearRender) goes to the callback.
     */
    public void onFramePresented(String url) {
        IVideoRender.Callback callback;
        synchronized (mLock) {
            if (url == null || url.equals(mPresentedUrl)) {
                return;
            }
            mPresentedUrl = url;
            callback = mCallback;
        }
        if (callback != null) {
            callback.onFirstFramePresented(url);
        }
    }

    /**
     * Drops the current frame, so the next one counts as first.
     */
    public void clearRender() {
        synchronized (mLock) {
            mPresentedUrl = null;
        }
    }

    /**
     * Ends the GL thread after the messages already queued.
     */
    public void release() {
        synchronized (mLock) {
            if (mGLThread != null) {
                mGLThread.post(new Runnable() {
                    @Override
                    public void run() {
                        mEglCore.release();
                    }
                });
                mThread.quitSafely();
                mGLThread = null;
            }
        }
    }

    @Override
    public void setCallback(IVideoRender.Callback callback) {
        mCallback = callback;
    }

    @Override
    public void setMode(int displayMode, int rotateMode, int orientateMode) {
        mDisplayMode = displayMode;
        mRotateMode = rotateMode;
        mOrientateMode = orientateMode;
    }

    @Override
    public void setDisplayMode(int mode) {
        mDisplayMode = mode;
    }

    @Override
    public void setRotateMode(int mode) {
        mRotateMode = mode;
    }

    @Override
    public void setOrientateMode(int mode) {
        mOrientateMode = mode;
    }

    @Override
    public void setClearColor(float r, float g, float b, float a) {
        mClearColor = new float[] {r, g, b, a};
    }
}
