/*
 * Connects a TextureView's SurfaceTexture lifecycle to the rendering thread of the OpenGLRender
 * base class. Listener callbacks and replaceView go through innerSurfaceTextureAvailable,
 * innerSurfaceTextureSizeChanged and innerSurfaceDestroyed. These flip updateRenderAvailable and
 * post message codes to mGLThread, and each post first removes any pending message with the same
 * code. Frame updates post 2405 while EGL is available. mOwnSurfaceTexture decides what
 * onSurfaceTextureDestroyed tells the view about releasing the texture, and getWindow wraps the
 * current texture in a new Surface on every call.
 */
package com.yy.transvod.opengles;

import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Message;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.yy.transvod.utils.TLog;

public class OutputTextureView extends OpenGLRender implements TextureView.SurfaceTextureListener {
    private final String                TAG                              = OutputTextureView.class.getSimpleName();
    private TextureView                 mTextureView                     = null;
    /**
     * Counts size-change callbacks only to throttle their log line. It is never reset, not even
     * when the view is replaced.
     */
    private int                         mSizeChangedCnt                  = 0;
    /**
     * This is the value returned from onSurfaceTextureDestroyed. It starts false, becomes true on
     * replaceView with a TextureView or on releaseSurfaceTexture, and returns to false when
     * replaceView gets anything else.
     */
    private boolean                     mOwnSurfaceTexture               = false;

    public OutputTextureView(Context ctx, View renderView, int playerUID) {
        init(ctx, renderView, playerUID);
    }

    @Override
    public void init(Context ctx, Object renderView, int playerUID) {
        super.init(ctx, renderView, playerUID);

        if (null != renderView && (renderView instanceof TextureView)) {
            mTextureView = (TextureView) renderView;
            mTextureView.setSurfaceTextureListener(this);
            updateTextureAttribute();

            // Device-specific workaround: render this model with a software layer
            if ("OPPO A33t".equals(Build.MODEL)) {
                mTextureView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        TLog.info(OutputTextureView.this, "jdoe onSurfaceTextureAvailable() width:" + width + ", height:" + height);
        innerSurfaceTextureAvailable(surface);
        // The initial size comes with this callback and is forwarded as 2404 from here.
        innerSurfaceTextureSizeChanged(surface, width, height);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // Only log every 100th size change
        if ((mSizeChangedCnt % 100) == 0) {
            // The count is tested before it is incremented, so the 1st, 101st and 201st callbacks
            // log, seeing counts 0, 100 and 200.
            TLog.info(OutputTextureView.this, "jdoe onSurfaceTextureSizeChanged() width:" + width + ", height:" + height);
        }

        ++mSizeChangedCnt;
        innerSurfaceTextureSizeChanged(surface, width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        TLog.info(this, "jdoe onSurfaceTextureDestroyed().");
        innerSurfaceDestroyed();
        // Under the TextureView listener contract, true lets the view release the SurfaceTexture
        // once this returns, while false leaves the texture unreleased by the view.
        return mOwnSurfaceTexture;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // Frames are signalled only while EGL is available. Because pending copies are removed
        // first, a burst of updates before the thread runs collapses into a single 2405.
        synchronized (mLock) {
            if (mGLThread != null) {
                if (mEglCore.available()) {
                    mGLThread.removeMessages(2405);
                    mGLThread.sendEmptyMessage(2405);
                }
            }
        }
    }

    private void innerSurfaceTextureAvailable(SurfaceTexture surface) {
        updateRenderAvailable(true);

        synchronized (mLock) {
            if (mGLThread != null) {
                // 2402 goes out only when EGL is available and always ahead of 2401, so the thread
                // handles it first; 2401 is sent whenever mGLThread exists.
                if (mEglCore.available()) {
                    mGLThread.removeMessages(2402);
                    mGLThread.sendEmptyMessage(2402);
                }

                TLog.info(this, "jdoe do send surfaceCreated.");
                mGLThread.removeMessages(2401);
                mGLThread.sendEmptyMessage(2401);
            }
        }
    }

    private void innerSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        if (null != mGLThread) {
            // Only the latest pending size survives: if 640x360 is still queued when 1280x720
            // arrives, the thread gets one 2404 with arg1 1280 and arg2 720.
            mGLThread.removeMessages(2404);
            Message msg = Message.obtain(null, 2404, width, height);
            mGLThread.sendMessage(msg);

            TLog.info(OutputTextureView.this, "jdoe onSurfaceTextureSizeChanged() width:" + width + ", height:" + height);
        }
    }

    private void innerSurfaceDestroyed() {
        updateRenderAvailable(false);

        synchronized (mLock) {
            if (mGLThread != null && mEglCore.available()) {
                mGLThread.removeMessages(2402);
                mGLThread.sendEmptyMessage(2402);
            }
        }
    }

    @Override
    public View getView() {
        return mTextureView;
    }

    @Override
    public Object getWindow() {
        // isAvailable rules out a view whose SurfaceTexture does not exist yet. If the Surface
        // constructor throws a RuntimeException, the caller gets null instead of the exception.
        if (mTextureView != null && mTextureView.isAvailable()) {
            try {
                return new Surface(mTextureView.getSurfaceTexture());
            }
            catch (RuntimeException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    public void replaceView(Object obj) {
        if (obj instanceof TextureView) {

            // Set first, so any later onSurfaceTextureDestroyed on the new view lets the view
            // release its texture.
            mOwnSurfaceTexture = true;

            // The old view is reported destroyed before its listener is cleared. No destroyed call
            // is made when there was no previous view.
            if (mTextureView != null) {
                innerSurfaceDestroyed();
                mTextureView.setSurfaceTextureListener(null);
            }
            mTextureView = (TextureView) obj;
            TLog.info(OutputTextureView.this, "jdoe replaceView playerUID:" + mPlayerUID + ", obj:" + mTextureView);
            mTextureView.setSurfaceTextureListener(this);
            updateTextureAttribute();

            if ("OPPO A33t".equals(Build.MODEL)) {
                mTextureView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            // The listener is attached after the texture may already exist, and in that case
            // onSurfaceTextureAvailable does not fire for it. So the available and size paths are
            // run by hand, using the view's current width and height.
            if (mTextureView.isAvailable()) {
                innerSurfaceTextureAvailable(mTextureView.getSurfaceTexture());
                innerSurfaceTextureSizeChanged(mTextureView.getSurfaceTexture(), mTextureView.getWidth(), mTextureView.getHeight());
            }
        }
        else {
            TLog.info(OutputTextureView.this, "jdoe replaceView null playerUID:" + mPlayerUID);
            // Any argument that is not a TextureView, null included, lands here. Clearing the
            // listener keeps the detached view's callbacks from reaching this renderer.
            mOwnSurfaceTexture = false;
            if (mTextureView != null) {
                mTextureView.setSurfaceTextureListener(null);
            }
            mTextureView = null;
            innerSurfaceDestroyed();
        }
    }

    @Override
    public void releaseSurfaceTexture() {
        // Only sets the flag; the texture is released by the TextureView when it next reports
        // destruction and this flag is returned.
        mOwnSurfaceTexture = true;
    }

    private void updateTextureAttribute() {
        if (mTextureView != null) {
            mTextureView.setOpaque(false);
            // Below API 24 the view also gets a transparent background; from API 24 on, only
            // setOpaque(false) is applied.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                mTextureView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }
}
