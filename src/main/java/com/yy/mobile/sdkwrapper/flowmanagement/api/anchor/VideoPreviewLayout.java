/*
 * Hosts the anchor's camera preview in a FrameLayout and owns three helpers that are all created
 * at construction. The helpers are a camera preview bound to this view, a video publisher built on
 * that preview, and a filter wrapping the Publisher singleton's video processor. Callers reach
 * them through the getters until release() tears them down. After that the getters return null and
 * isReleased() reports true.
 */
package com.yy.mobile.sdkwrapper.flowmanagement.api.anchor;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.yy.mobile.util.log.dxt;
import com.yy.yylivekit.anchor.Publisher;

public class VideoPreviewLayout extends FrameLayout implements VideoPreview {
    private static final String TAG = "VideoPreviewLayout";

    private VideoPublisher videoPublisher;
    private CameraPreview cameraPreview;
    private VideoFilter videoFilter;

    private boolean released;

    public VideoPreviewLayout(@NonNull Context context) {
        this(context, null);
    }

    public VideoPreviewLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoPreviewLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    /**
     * Order matters here: the publisher is built from the preview, so the preview has to exist
     * first. Every constructor runs this, so a new view starts unreleased.
     */
    private void init() {
        released = false;
        cameraPreview = new CameraPreviewImpl(this);
        videoPublisher = new VideoPublisherImpl(cameraPreview);
        videoFilter = new VideoFilter(Publisher.getInstance().getVideoProcessor());
    }

    @Override
    public void release() {
        dxt.aedg(TAG, "release");
        // A second call finds the parts already dropped.
        if (released) {
            return;
        }

        ((VideoPublisherImpl) videoPublisher).release();
        ((CameraPreviewImpl) cameraPreview).release();
        videoFilter.release();

        videoPublisher = null;
        cameraPreview = null;
        videoFilter = null;

        released = true;
    }

    @Override
    public boolean isReleased() {
        // Also true if any helper is null, so a view whose fields were cleared counts as released
        // even without the flag.
        return released || videoPublisher == null || cameraPreview == null || videoFilter == null;
    }

    @Override
    public CameraPreview getCameraPreview() {
        return cameraPreview;
    }

    @Override
    public VideoFilter getVideoFilter() {
        return videoFilter;
    }

    @Override
    public void setPreviewVisibility(boolean visible, boolean pullView) {
        // pullView decides how a hidden preview behaves: GONE removes it from layout, while
        // INVISIBLE keeps its space.
        if (visible) {
            setVisibility(VISIBLE);
        } else if (pullView){
            setVisibility(GONE);
        } else {
            setVisibility(INVISIBLE);
        }
    }

    @Override
    public VideoPublisher getVideoPublisher() {
        return videoPublisher;
    }
}
