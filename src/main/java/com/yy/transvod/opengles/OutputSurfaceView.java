/*
 * Connects a SurfaceView's holder lifecycle to the rendering thread of the OpenGLRender base
 * class. The holder callbacks and replaceView all lead into innerSurfaceCreated and
 * innerSurfaceDestroyed. These flip updateRenderAvailable and post message codes to mGLThread,
 * while size changes post code 2404 carrying the width and height. Each post first removes any
 * pending message with the same code, so at most one of each code waits in the queue. getWindow
 * hands out the holder only while its surface is valid.
 */
package com.yy.transvod.opengles;

import android.content.Context;
import android.os.Build;
import android.os.Message;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.yy.transvod.utils.TLog;

public class OutputSurfaceView extends OpenGLRender implements SurfaceHolder.Callback {
    private final String                TAG                 = OutputSurfaceView.class.getSimpleName();

    /**
     * The current target view. It is null until init receives a SurfaceView, and null again after
     * replaceView gets anything else; every method checks for null before using it.
     */
    private SurfaceView                 mSurfaceView        = null;

    public OutputSurfaceView(Context ctx, View renderView, int playerUID) {
        init(ctx, renderView, playerUID);
    }

    @Override
    public void init(Context ctx, Object renderView, int playerUID) {
        super.init(ctx, renderView, playerUID);

        // A view of any other type leaves mSurfaceView null, so no holder callbacks are registered
        // and getWindow returns null.
        if (null != renderView && (renderView instanceof SurfaceView)) {
            mSurfaceView = (SurfaceView) renderView;
            mSurfaceView.getHolder().addCallback(this);

            // Device-specific workaround: render this model with a software layer
            if ("OPPO A33t".equals(Build.MODEL)) {
                mSurfaceView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        TLog.info(OutputSurfaceView.this, "jdoe surfaceCreated.");
        innerSurfaceCreated();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        TLog.info(this, String.format("jdoe surfaceChanged(%d, %d, %d).", format, width, height));

        // Dropping the older 2404 means only the latest size reaches the thread: if 1280x720 is
        // still pending when 1920x1080 arrives, a single message with arg1 1920 and arg2 1080
        // remains.
        if (null != mGLThread) {
            mGLThread.removeMessages(2404);
            Message msg = Message.obtain(null, 2404, width, height);
            mGLThread.sendMessage(msg);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        TLog.info(this, "jdoe surfaceDestroyed().");
        innerSurfaceDestroyed();
    }

    public void innerSurfaceCreated() {
        updateRenderAvailable(true);

        synchronized (mLock) {
            if (mSurfaceView != null) {
                // Keep the screen on while the surface exists
                SurfaceHolder holder = mSurfaceView.getHolder();
                if (holder != null) {
                    holder.setKeepScreenOn(true);
                }
            }

            // 2402 is posted only when mEglCore reports available, and it always goes ahead of
            // 2401, so the thread handles it first; without EGL only 2401 goes out.
            if (mGLThread != null) {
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

    public void innerSurfaceDestroyed() {
        updateRenderAvailable(false);

        if (mSurfaceView != null) {
            SurfaceHolder holder = mSurfaceView.getHolder();
            if (holder != null) {
                // Release the keep-screen-on flag once the surface is destroyed
                holder.setKeepScreenOn(false);
            }
        }

        // Unlike the created path, nothing is posted here when EGL is unavailable, and nothing at
        // all when mGLThread is null.
        synchronized (mLock) {
            if (mGLThread != null && mEglCore.available()) {
                mGLThread.removeMessages(2402);
                mGLThread.sendEmptyMessage(2402);
            }
        }
    }

    @Override
    public View getView() {
        return mSurfaceView;
    }

    @Override
    public Object getWindow() {
        // The holder is returned, not the Surface. The result is null without a view, and also
        // while the surface is missing or invalid, such as before surfaceCreated or after
        // surfaceDestroyed.
        if (null == mSurfaceView) {
            return null;
        }

        Surface sf = mSurfaceView.getHolder().getSurface();
        if (null != sf && sf.isValid()) {
            return mSurfaceView.getHolder();
        }

        return null;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    public void replaceView(Object obj) {
        // Any argument that is not a SurfaceView, null included, takes the else branch and
        // detaches the renderer from its view.
        if (obj instanceof SurfaceView) {
            if (mSurfaceView != null) {
                // Unregistering first stops the old holder's later callbacks from reaching this
                // renderer after the switch.
                mSurfaceView.getHolder().removeCallback(this);
            }
            // Switching views forces a destroyed-then-created pair: the old view is reported
            // destroyed, and mGLThread gets 2402 and 2401 for the new view without waiting for its
            // holder callback.
            innerSurfaceDestroyed();
            mSurfaceView = (SurfaceView) obj;
            mSurfaceView.getHolder().addCallback(this);

            // Device-specific workaround: render this model with a software layer
            if ("OPPO A33t".equals(Build.MODEL)) {
                mSurfaceView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            innerSurfaceCreated();
        } else {
            if (mSurfaceView != null) {
                mSurfaceView.getHolder().removeCallback(this);
            }
            // The destroyed path runs while mSurfaceView still points at the old view, so that
            // view's keep-screen-on flag is cleared before the reference is dropped.
            innerSurfaceDestroyed();
            mSurfaceView = null;
        }
    }
}
