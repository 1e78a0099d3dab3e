/*
 * Contract between VodPlayer and its playback session: setup hands over the context and view, play
 * and control calls follow, and release ends the session. Every result reaches
 * Callback.handleMessage as a Message. The session asks isSeeking so that it can hold back
 * position reports while a seek is in progress. MediaPlaySession implements it on top of the
 * platform MediaPlayer.
 */
package com.yy.transvod.api;

import android.content.Context;
import android.os.Message;

import java.util.Map;
import java.util.Set;

/**
 * The playback session behind VodPlayer. Results come back through Callback.handleMessage with
 * the 5000-range codes that VodPlayer translates.
 */
public interface IVodPlayer {
    interface Callback {
        void handleMessage(Message msg);

        boolean isSeeking();
    }

    void setCallback(Callback callback);

    void setup(Context context, Object view);

    int getUid();

    IVideoRender getVideoRender();

    int getState();

    void setState(int state);

    void prepareToPlay(String url);

    void resetPreparing();

    void pausePrepareData(boolean pause);

    void play(String url);

    void pause();

    void resume();

    void stop();

    void release();

    void seekTo(long milliSecs);

    void setVolume(int volume);

    int getNetCodec();

    boolean isCacheComplete(String url);

    void removeCurrentCache();

    String getMeta(int key);

    void setCacheTime(int cacheTime, int flag);

    void updateCacheMinInterval(int seconds);

    void updateConfigMultiDomain(Map<String, Set<String>> multiDomain);

    void surfaceCreated();

    void surfaceDestroyed();

    void surfaceChanged(int width, int height);

    void replaceView(Context context, Object view);

    void clearRender();
}
