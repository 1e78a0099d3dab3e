/*
 * Render contract the player drives: display, rotate and orientate modes, set together or one by
 * one, a clear color, and a Callback told the URL once its first frame is presented.
 */
package com.yy.transvod.api;

/**
 * The render that shows the player's video. Modes are the values VodPlayer stores in VodConfig.
 */
public interface IVideoRender {
    interface Callback {
        void onFirstFramePresented(String url);
    }

    void setCallback(Callback callback);

    void setMode(int displayMode, int rotateMode, int orientateMode);

    void setDisplayMode(int mode);

    void setRotateMode(int mode);

    void setOrientateMode(int mode);

    void setClearColor(float r, float g, float b, float a);
}
