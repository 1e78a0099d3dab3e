/*
 * Wraps a media play session behind a player protocol and relays the session's events to a message
 * listener on the Android main thread. doInit creates the session and registers this object as the
 * callback for both the session and its video renderer. Session events arrive in handleMessage on
 * the calling thread and are translated from numeric codes into MsgParamsEventArgs. Along the way
 * the code updates the cached total time, played time, cache time and size. Events whose type is
 * nonzero are posted to a main-looper Handler, which filters them, runs error recovery or end
 * handling, and forwards them to the listener; releasePlayer drops the session and the handler,
 * after which most calls are ignored.
 */
package com.yy.transvod.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.yy.transvod.mediafilter.MediaPlaySession;
import com.yy.transvod.utils.LightService;
import com.yy.transvod.utils.TLog;
import com.yy.transvod.yyplayer.BasePlayerConstant;
import com.yy.transvod.yyplayer.MsgParamsEventArgs;
import com.yy.transvod.yyplayer.OnMessageListenerWrapper;
import com.yy.transvod.yyplayer.OnPlayerStatisticsListener;
import com.yy.transvod.yyplayer.PlayerStatisticsInfo;
import com.yy.transvod.yyplayer.PlayerStatisticsInfoWrapper;
import com.yy.transvod.yyplayer.YYPlayerProtocol;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class VodPlayer implements IVideoRender.Callback, IVodPlayer.Callback, YYPlayerProtocol {

    private final String TAG = VodPlayer.class.getSimpleName();

    /**
     * The only what-code the main-thread handler acts on; every relayed event is posted with this
     * code and its MsgParamsEventArgs as obj.
     */
    private static final int MSG_CALLBACK_MAIN_LOOPER = 1;

    /**
     * Starts as hashCode so the create log in doInit has an id; replaced by the session's uid at
     * the end of doInit.
     */
    private int mPlayerUID = hashCode();

    private IVodPlayer mVodPlayer = null;
    /**
     * URL most recently requested; the main-thread handler treats relayed messages whose param3
     * differs from it as expired.
     */
    private String mMediaSource = null;
    private Handler mHandler = null;
    /**
     * Held weakly: once the caller drops its listener, get() returns null and handleMessage stops
     * translating events at all.
     */
    private WeakReference<OnMessageListenerWrapper> mMsgListener = new WeakReference<>(null);

    private WeakReference<OnPlayerStatisticsListener> mPlayerStatsListener = new WeakReference<>(null);
    /**
     * True once the first frame has been presented for the current media. Cleared when a new total
     * time arrives or the view is replaced. It gates buffering reports of 100 and the one-time
     * first-frame notices.
     */
    private AtomicBoolean mFirstFrameUpdated = new AtomicBoolean(false);

    private PlayerStatisticsInfo mStatisticsInfo = new PlayerStatisticsInfo();
    /**
     * Wall-clock ms of the last playUrl; the first-buffer time is measured from it, e.g. playUrl
     * at 1000 and first frame at 1450 gives 450.
     */
    private long mPlayStartTime = 0;

    /**
     * Last values reported by the session; all four go back to 0 on stopPlay or a URL switch, and
     * mTotalTime > 0 marks that media info has arrived.
     */
    private int mTotalSize = 0;
    private int mTotalTime = 0;
    private int mPlayedTime = 0;
    private int mCacheTime = 0;
    /**
     * Posted and handled message counts, only logged at release to compare the two.
     */
    private int mSendMsgCnt = 0;
    private int mHandleMsgCnt = 0;
    /**
     * Set by setTime in state 2 or 4 and cleared by the seek-finished event or stopPlay; while
     * set, the main-thread handler drops time-changed messages.
     */
    private boolean mIsSeeking = false;

    /**
     * Kept private so every instance goes through doInit and owns a session.
     */
    private VodPlayer() {}

    public VodPlayer(Context context, Bundle bundle, Object obj) {
        this.doInit(context, bundle, obj, null);
    }

    public VodPlayer(Context context, Bundle bundle, Object obj, PlayerConfig config) {
        this.doInit(context, bundle, obj, config);
    }

    /**
     * Returns a bare session with no main-thread relay, no URL filtering and none of this class's
     * bookkeeping.
     */
    public static IVodPlayer alloc() {
        return new MediaPlaySession(null);
    }

    public static IVodPlayer alloc(PlayerConfig config) {
        return new MediaPlaySession(config);
    }

    /**
     * setCallback precedes setup, so any event the session raises during setup already reaches
     * handleMessage; the renderer callback is registered only if setup produced a renderer.
     */
    private void doInit(Context context, Bundle bundle, Object obj, PlayerConfig config) {
        TLog.info(this, String.format("========== VodPlayer ========== create(%d)", mPlayerUID));

        mVodPlayer = new MediaPlaySession(config);
        mVodPlayer.setCallback(this);
        mVodPlayer.setup(context, obj);

        if (mVodPlayer.getVideoRender() != null) {
            mVodPlayer.getVideoRender().setCallback(this);
        }

        // Bound to the main looper, so listener callbacks always run on the main thread whichever
        // thread the session reports from.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                ++mHandleMsgCnt;
                switch (message.what) {
                    case MSG_CALLBACK_MAIN_LOOPER:
                        // The cast holds because this class posts only MsgParamsEventArgs under
                        // MSG_CALLBACK_MAIN_LOOPER.
                        MsgParamsEventArgs msgParams = (MsgParamsEventArgs) message.obj;
                        OnMessageListenerWrapper listener = mMsgListener.get();

                        if (listener != null) {
                            // A statistics message is only built when no statistics listener is
                            // set, and it stops here without reaching the message listener.
                            if (msgParams.type == BasePlayerConstant.MSG_PLAY_STATICS) {
                                TLog.warn(this, "OnPlayerStatisticsListener is not set!!!");
                                break;
                            }

                            // position updates are dropped while seeking
                            if (msgParams.type == BasePlayerConstant.MSG_PLAY_TIME_CHANGED && mIsSeeking) {
                                break;
                            }

                            // Recovery runs before the expiry check below, so a stop and replay
                            // happen even when the error message itself is then dropped as stale.
                            if (msgParams.type == BasePlayerConstant.MSG_PLAY_ERROR ||
                                    msgParams.type == BasePlayerConstant.MSG_PLAY_PLAYER_HARD_DECODER_ERROR) {
                                innerMsgPlayerError(msgParams);
                            }

                            if (msgParams.type == BasePlayerConstant.MSG_PLAY_END) {
                                innerMsgPlayerEnd();
                            }

                            // Messages tagged with the current URL are forwarded. Download-speed
                            // and caton-times messages are forwarded whatever their tag. Every
                            // other message, including one with a null param3, is logged and
                            // dropped; e.g. an event for "a" that arrives after playUrl("b") is
                            // discarded.
                            if (msgParams.param3 != null && msgParams.param3.compareTo(mMediaSource) == 0) {
                                listener.handleMsg(msgParams);
                            } else if (msgParams.type != BasePlayerConstant.MSG_PLAY_PLAYER_DOWNLOAD_SPEED &&
                                    msgParams.type != BasePlayerConstant.MSG_PLAY_PLAYER_CATON_TIMES){
                                TLog.warn(this, String.format("msg(%d, %d, %d) is expired, ignore this.",
                                        msgParams.type, msgParams.param1, msgParams.param2));
                            } else {
                                listener.handleMsg(msgParams);
                            }
                        }
                        break;
                }
            }
        };
        // From here on the session's uid identifies this player in logs and getPlayerUID.
        mPlayerUID = mVodPlayer.getUid();
    }

    /**
     * Stops and restarts the current URL after an error. A generic error also removes the URL's
     * cache first, so the replay fetches fresh data. A hard-decoder error first changes decoder
     * settings in the shared VodConfig according to getNetCodec, then replays; codec values other
     * than the two checked replay with no config change.
     */
    private void innerMsgPlayerError(MsgParamsEventArgs msgParams) {
        if (mVodPlayer == null) {
            return;
        }
        int currentState = mVodPlayer.getState();
        // State 5 maps to MSG_PLAY_STOPPED in innerPlayerStateChange; a player already stopped is
        // not restarted.
        if (5 == currentState) {
            return;
        }
        mVodPlayer.stop();

        if (msgParams.type == BasePlayerConstant.MSG_PLAY_ERROR) {
            mVodPlayer.removeCurrentCache();
            mVodPlayer.play(mMediaSource);
        }

        if (msgParams.type == BasePlayerConstant.MSG_PLAY_PLAYER_HARD_DECODER_ERROR) {
            if (mVodPlayer.getNetCodec() == 2000) {
                VodConfig.getInstance().setCodecType(true, 2);
                VodConfig.getInstance().setCodecType(false, 2);
            } else if (mVodPlayer.getNetCodec() == 2002) {
                VodConfig.getInstance().setHardH265DecodeEnable(false);
            }
            mVodPlayer.play(mMediaSource);
        }
    }

    /**
     * When the end message arrives while the session reports state 4 (paused) or 5 (stopped), the
     * session state is forced to 3, the end state.
     */
    private void innerMsgPlayerEnd() {
        if (mVodPlayer == null) {
            return;
        }
        int currentState = mVodPlayer.getState();

        TLog.warn(this, mPlayerUID + " xielinbo end with state = " + currentState);
        if (currentState == 4 || currentState == 5) {
            mVodPlayer.setState(3);
        }
    }

    @Override
    public int getPlayerUID() {
        return mPlayerUID;
    }

    @Override
    public void initPlayerStatistics(int type, long sid, String cookieStats, int seq, String hd) {
        TLog.error(this, mPlayerUID + " enter. NOT implemented.");
    }

    /**
     * The URL and statistics are recorded before the null check, so getPlayingUrl returns this URL
     * even with no session; the cached times are not reset here, unlike in playUrl.
     */
    @Override
    public void prepareToPlayUrl(String mediaSource) {
        TLog.info(this, mPlayerUID + " enter. " + mediaSource);

        mMediaSource = mediaSource;
        mStatisticsInfo.init();

        if (mVodPlayer == null) {
            TLog.error(this, "player is null, prepareToPlayUrl return false");
            return;
        }
        mVodPlayer.prepareToPlay(mMediaSource);
    }

    @Override
    public void playUrl(String url, boolean isSwitchFormat) {
        TLog.info(this, mPlayerUID + " enter. " + url);

        if (mVodPlayer == null) {
            TLog.error(this, "player is null, playUrl return false");
            return;
        }

        // Taken before any work so that both the cost log and mPlayStartTime measure from the call
        // itself.
        long startTime = System.currentTimeMillis();
        // Null-aware comparison: null to null counts as the same URL. Only a real switch resets
        // preparing and the cached times, so time messages wait for the new media's total time.
        // Calling playUrl twice with the same URL keeps the old values.
        if (mMediaSource == null ? url != null : !mMediaSource.equals(url)) { // 切换播放地址
            mVodPlayer.resetPreparing();
            mTotalTime = 0;
            mCacheTime = 0;
            mPlayedTime = 0;
            mTotalSize = 0;
        }

        mMediaSource = url;
        mStatisticsInfo.init();
        mPlayStartTime = startTime;
        // Marks the statistics as cache-served when the whole URL is already cached before
        // playback starts.
        if (mVodPlayer.isCacheComplete(url)) {
            mStatisticsInfo.setUseCache(PlayerStatisticsInfo.USE_CACHE);
        }
        mVodPlayer.play(mMediaSource);

        TLog.info(this, mPlayerUID + " playUrl cost " + (System.currentTimeMillis() - startTime));
    }

    @Override
    public void playUrl(String url) {
        playUrl(url, false);
    }

    @Override
    public void play() {
        TLog.info(this, mPlayerUID + " enter.");

        if (mVodPlayer != null) {
            mVodPlayer.resume();
        }
        if (mFirstFrameUpdated.get() && mCacheTime > 0) {
            onFirstFramePresented(mMediaSource);
        }
    }

    @Override
    public void setTime(long milliSecs) {
        TLog.info(this, mPlayerUID + " enter.  setTime: " + milliSecs);

        if (mVodPlayer == null) {
            TLog.error(this, "player is null, setTime return false");
            return;
        }

        int state = mVodPlayer.getState();
        if (state == 2 ||
            state == 4) {
            TLog.info(this, mPlayerUID + "==>  enter Seeking");
            mIsSeeking = true;
        }

        mVodPlayer.seekTo(milliSecs);
    }

    @Override
    public void setOnMessageWrapperListener(OnMessageListenerWrapper msgListener) {
        // Also restores delivery after releasePlayer, which sets this field to null.
        mMsgListener = new WeakReference<OnMessageListenerWrapper>(msgListener);
    }

    @Override
    public void setOnPlayerStatisticsListener(OnPlayerStatisticsListener statsListener) {
        mPlayerStatsListener = new WeakReference<OnPlayerStatisticsListener>(statsListener);
    }

    @Override
    public boolean initPlayerLog(String logDir, String prefix) {
        TLog.error(this, mPlayerUID + " enter. NOT implemented. " + logDir + ", " + prefix);

        return false;
    }

    @Override
    public long getTime() {
        // Returns the cached value from the last accepted played-time event, not a live query; it
        // is 0 after stop, end or a URL switch.
        return mPlayedTime;
    }

    @Override
    public long getLength() {
        // 返回文档总时长
        return mTotalTime;
    }

    @Override
    public boolean isPlaying() {
        if (mVodPlayer == null) {
            TLog.error(this, "player is null, isPlaying return false");
            return false;
        }

        TLog.info(this, "isPlaying() = " + mVodPlayer.getState());
        // State 2 is the one mapped to MSG_PLAYING; getState is called again here, so the logged
        // value can differ from the one returned.
        return mVodPlayer.getState() == 2;
    }

    @Override
    public void pausePlay() {
        TLog.info(this, mPlayerUID + " enter.");

        if (mVodPlayer != null) {
            mVodPlayer.pause();
        }
    }

    /**
     * Resets the cached values and the seeking flag but leaves mFirstFrameUpdated as it is.
     */
    @Override
    public void stopPlay() {
        TLog.info(this, mPlayerUID + " enter.");

        if (mVodPlayer != null) {
            mVodPlayer.stop();
        }

        mTotalTime = 0;
        mCacheTime = 0;
        mPlayedTime = 0;
        mTotalSize = 0;
        mIsSeeking = false;
    }

    /**
     * A second call finds no session, logs and returns.
     */
    @Override
    public void releasePlayer() {
        TLog.info(this, mPlayerUID + " enter.");
        if (mVodPlayer == null) {
            TLog.error(this, "player is null, releasePlayer return false");
            return;
        }

        mVodPlayer.stop();
        mVodPlayer.release();

        // Shuts down the LightService singleton, not a service owned by this instance.
        LightService.getInstance().shutdown();

        // Cleared under the same lock that handleMessage and onFirstFramePresented take before
        // posting, so no message is posted after this. Removing pending messages and runnables
        // also means already-queued events never reach the listener.
        synchronized (this) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }

        mVodPlayer = null;
        // With the listener reference gone, handleMessage returns at its first check for any late
        // session events.
        mMsgListener = null;
        mStatisticsInfo = null;

        TLog.info(this, String.format("sendMsg:%d, handleMsg:%d", mSendMsgCnt, mHandleMsgCnt));
        TLog.info(this, String.format("========== VodPlayer ========== destroy(%d)", mPlayerUID));
    }

    @Override
    public void setVolume(int volume) {
        TLog.info(this, mPlayerUID + "volume:" + volume + " enter.");

        if (mVodPlayer != null) {
            mVodPlayer.setVolume(volume);
        }
    }

    @Override
    public boolean isCacheComplete(String url) {
        if (mVodPlayer != null) {
            return mVodPlayer.isCacheComplete(url);
        }

        return false;
    }

    @Override
    public String getPlayingUrl() {
        TLog.info(this, mPlayerUID + " enter.");

        return mMediaSource;
    }

    @Override
    public void setCacheMode(int cacheMode) {
        TLog.error(this, mPlayerUID + " enter. NOT implemented.");
    }

    @Override
    public void setCyclePlay(boolean isCyclePlay) {
        TLog.error(this, mPlayerUID + " enter. NOT implemented.");
    }

    @Override
    public void setRate(float rate) {
        TLog.error(this, mPlayerUID + " enter. NOT implemented.");
    }

    @Override
    public PlayerStatisticsInfoWrapper getPlayerStatisticsInfoWrapper() {
        // Wraps whatever statistics object is current, which is null after releasePlayer.
        return new PlayerStatisticsInfoWrapper(mStatisticsInfo);
    }

    @Override
    public void releaseCacheThread() {
        TLog.error(this, mPlayerUID + " enter. NOT implemented.");
    }

    @Override
    public void setFullViewMode(boolean adaptPlayerSize, boolean supportRotation) {
        setFullViewMode(adaptPlayerSize, supportRotation, false);
    }

    /**
     * The chosen modes go into the shared VodConfig singleton, not only into this renderer. For
     * example, adapt=true, rotation=false and auto=true store display 2, rotate 0 and orientate 1;
     * the renderer then gets the values read back from the config.
     */
    @Override
    public void setFullViewMode(boolean adaptPlayerSize, boolean supportRotation, boolean suportAutoOrientationModify) {
        TLog.info(this, mPlayerUID + " enter.");

        VodConfig config = VodConfig.getInstance();
        config.setDisplayMode(adaptPlayerSize ? 2 : 0);
        config.setRotateMode(supportRotation ? 3 : 0);
        config.setOrientateMode(suportAutoOrientationModify ? 1 : 0);

        if (mVodPlayer != null && mVodPlayer.getVideoRender() != null) {
            mVodPlayer.getVideoRender().setMode(
                    config.getDisplayMode(),
                    config.getRotateMode(),
                    config.getOrientateMode()
            );
        }
    }

    /**
     * Applies to the current renderer only; unlike setFullViewMode, VodConfig is left unchanged.
     */
    @Override
    public void setDisplayMode(int mode) {
        if (mVodPlayer != null && mVodPlayer.getVideoRender() != null) {
            mVodPlayer.getVideoRender().setDisplayMode(mode);
        }
    }

    @Override
    public void setRotateMode(int mode) {
        if (mVodPlayer != null && mVodPlayer.getVideoRender() != null) {
            mVodPlayer.getVideoRender().setRotateMode(mode);
        }
    }

    @Override
    public void setOrientateMode(int mode) {
        if (mVodPlayer != null && mVodPlayer.getVideoRender() != null) {
            mVodPlayer.getVideoRender().setOrientateMode(mode);
        }
    }

    @Override
    public void setClearColor(float r, float g, float b, float a) {
        if (mVodPlayer != null && mVodPlayer.getVideoRender() != null) {
            mVodPlayer.getVideoRender().setClearColor(r, g, b, a);
        }
    }

    @Override
    public void setNetworkCaching(int networkCaching) {
        TLog.info(this, mPlayerUID + " enter.");

        if (mVodPlayer != null) {
            // The requested caching value is passed as the first argument of setCacheTime, with 0
            // as the second.
            mVodPlayer.setCacheTime(networkCaching, 0);
        }
    }

    @Override
    public String getMeta(int key) {
        TLog.error(this, mPlayerUID + " enter.");
        if (mVodPlayer != null) {
            return mVodPlayer.getMeta(mTotalSize);
        }
        // Without a session the result is an empty string, never null.
        return "";
    }

    @Override
    public void resetSurfaceView() {
        TLog.error(this, mPlayerUID + " enter. NOT implemented.");
    }

    @Override
    public void setFullScreenSize(boolean fullscreen) {
        TLog.error(this, mPlayerUID + " enter. NOT implemented.");
    }

    @Override
    public void setHWDisable() {
        TLog.error(this, mPlayerUID + " enter. NOT implemented.");
    }

    @Override
    public void setRenderingFlag(boolean dualRendering) {
        TLog.error(this, mPlayerUID + " enter. NOT implemented.");
    }

    @Override
    public void useHttpDns(boolean bUseHttpDns) {
        TLog.error(this, mPlayerUID + " enter. NOT implemented.");
    }

    @Override
    public void setFullViewMode(boolean adaptPlayerSize) {
        setFullViewMode(adaptPlayerSize, false, false);
    }

    @Override
    public int takeSnapshot(String path) {
        TLog.error(this, mPlayerUID + " enter. NOT implemented.");
        return 0;
    }

    @Override
    public void updateView(int left, int top, int right, int bottom) {
        TLog.error(this, mPlayerUID + " enter. NOT implemented.");
    }

    @Override
    public void replaceView(Context context, Object videoView) {
        TLog.info(this, "replayceView with obj");
        if (mVodPlayer != null) {
            // Cleared before the swap so the first frame drawn on the new view triggers the
            // first-frame notices again.
            mFirstFrameUpdated.set(false);
            mVodPlayer.replaceView(context, videoView);
            if (mVodPlayer.getVideoRender() != null) {
                // Registers this object as callback on whatever renderer the session returns after
                // the swap.
                mVodPlayer.getVideoRender().setCallback(this);
            } else {
                TLog.info(this, "replayceView with obj but render is null");
            }
        } else {
            TLog.info(this, "replayceView with obj but player is null");
        }
    }

    @Override
    public void updateCacheMinInterval(int seconds) {
        TLog.info(this, "updateCacheMinInterval = " + seconds);
        if (mVodPlayer != null) {
            mVodPlayer.updateCacheMinInterval(seconds);
        }
    }

    @Override
    public void clearRender() {
        TLog.info(this, "clearRender");
        if (mVodPlayer != null) {
            mVodPlayer.clearRender();
        }
    }

    @Override
    public void updateConfigDomains(Set<String> hosts) {
        TLog.error(this, "updateConfigDomains deprecated");
    }

    @Override
    public void updateConfigDomainSuffixs(Set<String> domainSuffixs) {
        TLog.error(this, "updateConfigDomainSuffixs deprecated");
    }

    @Override
    public void updateConfigMultiDomain(Map<String, Set<String>> multiDomain) {
        TLog.info(this, "updateConfigMultiDomain " + multiDomain);
        if (mVodPlayer != null) {
            mVodPlayer.updateConfigMultiDomain(multiDomain);
        }
    }

    @Override
    public void pausePrepareData(boolean pause) {
        TLog.info(this, "pausePrepareData " + pause);
        if (mVodPlayer != null) {
            mVodPlayer.pausePrepareData(pause);
        }
    }

    @Override
    public void surfaceCreated() {
        TLog.info(this, "surfaceCreated");
        if (mVodPlayer != null) {
            mVodPlayer.surfaceCreated();
        }
    }

    @Override
    public void surfaceDestroyed() {
        TLog.info(this, "surfaceDestroyed");
        if (mVodPlayer != null) {
            mVodPlayer.surfaceDestroyed();
        }
    }

    @Override
    public void surfaceChanged(int width, int height) {
        TLog.info(this, "surfaceChanged width = " + width + ", height = " + height);
        if (mVodPlayer != null) {
            mVodPlayer.surfaceChanged(width, height);
        }
    }

    @Override
    public IVideoRender getVideoRender() {
        if (mVodPlayer != null) {
            return mVodPlayer.getVideoRender();
        }

        return null;
    }

    /**
     * Entry point for session events, running on the session's thread. Nothing is translated
     * unless a message listener is still alive. Each code fills a fresh MsgParamsEventArgs. Codes
     * that leave type at 0 are never posted, e.g. time events before total time, seek finish and
     * unknown codes.
     */
    @Override
    public void handleMessage(Message msg) {
        MsgParamsEventArgs msgParamsEA = null;

        if (mMsgListener != null && mMsgListener.get() != null) {
            msgParamsEA = new MsgParamsEventArgs();
            // A String obj is taken as the URL the event belongs to and used by the expiry check.
            // For 5013 and 5014 the obj is also copied into paramObj; if it is not a String those
            // two still pass, because their types are exempt from the check.
            if (msg.obj instanceof String) {
                msgParamsEA.param3 = (String) msg.obj;
            }

            switch (msg.what) {
                case 5000: // state change
                    innerPlayerStateChange(msg.arg1, msgParamsEA);
                    break;
                case 5001:
                    innerPlayerBufferingChange(msg, msgParamsEA);
                    break;
                case 5002:
                    innerPlayerTotalTime(msg.arg1, msgParamsEA);
                    break;
                case 5003:
                    innerPlayerPlayedTimeChange(msg, msgParamsEA);
                    break;
                case 5004:
                    innerPlayerCacheTimeChange(msg, msgParamsEA);
                    break;
                case 5005:
                    innerPlayerTotalSize(msg.arg1, msgParamsEA);
                    break;
                case 5009:
                    innerPlayerStatics(msg, msgParamsEA);
                    break;
                case 5010: // player error
                    TLog.info(this, String.format("mPlayerUID = %d, MET_CALLBACK_PLAYER_ERROR errCode = %d, statusCode = %d", mPlayerUID, msg.arg1, msg.arg2));
                    msgParamsEA.type = BasePlayerConstant.MSG_PLAY_ERROR;
                    msgParamsEA.param1 = msg.arg1;
                    msgParamsEA.param2 = msg.arg2;
                    break;
                case 5012: {
                    msgParamsEA.type = BasePlayerConstant.MSG_PLAY_PLAYER_CACHE_REACH_INTERVAL;
                    msgParamsEA.param1 = msg.arg1;
                    msgParamsEA.param2 = msg.arg2;
                    break;
                }
                case 5013: {
                    msgParamsEA.type = BasePlayerConstant.MSG_PLAY_PLAYER_DOWNLOAD_SPEED;
                    msgParamsEA.param1 = msg.arg1;
                    msgParamsEA.param2 = msg.arg2;
                    msgParamsEA.paramObj = msg.obj;
                    break;
                }
                case 5014: {
                    msgParamsEA.type = BasePlayerConstant.MSG_PLAY_PLAYER_CATON_TIMES;
                    msgParamsEA.paramObj = msg.obj;
                    break;
                }
                case 5015: {
                    msgParamsEA.type = BasePlayerConstant.MSG_PLAY_PLAYER_RESOLUTION;
                    msgParamsEA.param1 = msg.arg1;
                    msgParamsEA.param2 = msg.arg2;
                    break;
                }
                // Only clears the seeking flag; type stays 0, so the listener is not told.
                case 5016: // seek finished
                    TLog.info(this, "MET_CALLBACK_PLAYER_SEEK_FINISH");
                    mIsSeeking = false;
                    break;
                case 5100:
                    msgParamsEA.type = BasePlayerConstant.MSG_PLAY_PLAYER_HARD_DECODER_ERROR;
                    break;
                case 5101:
                    msgParamsEA.type = BasePlayerConstant.MSG_PLAY_PLAYER_DOWNLOAD_COMPLETED;
                    break;
                default:
                    break;
            }
            // The outer mHandler check is a quick exit; the one inside the lock is the one that
            // counts, since releasePlayer nulls the handler under the same lock.
            if (msgParamsEA.type != 0 && mHandler != null) { // 有些消息不回调
                synchronized (this) {
                    if (mHandler != null) {
                        mHandler.sendMessage(
                                Message.obtain(mHandler, MSG_CALLBACK_MAIN_LOOPER, msgParamsEA)
                        );
                        mSendMsgCnt++;
                    }
                }
            }
        }
    }

    @Override
    public boolean isSeeking() {
        return mIsSeeking;
    }

    private void innerPlayerTotalSize(int size, MsgParamsEventArgs msgParamsEA) {
        msgParamsEA.type = BasePlayerConstant.MSG_PLAY_VIDEO_SIZE;
        msgParamsEA.param1 = size;

        // Kept because getMeta is queried with this size, both in getMeta and when building
        // first-frame metadata.
        mTotalSize = size;
    }

    private void innerPlayerTotalTime(int totalTime, MsgParamsEventArgs msgParamsEA) {
        msgParamsEA.type = BasePlayerConstant.MSG_PLAY_TOTAL_TIME;
        msgParamsEA.param1 = totalTime;

        // A new total time marks fresh media info and unblocks the played-time and cache-time
        // events. Clearing the flag lets the first-frame notices fire again for this media.
        mTotalTime = totalTime;
        mFirstFrameUpdated.set(false);
    }

    private void innerPlayerPlayedTimeChange(Message msg, MsgParamsEventArgs msgParamsEA) {
        // Before the total time is known, played-time values are neither cached nor sent.
        // Played-time and cache-time events share one type, with played time in param1 and cache
        // time in param2. For example, played 12000 after cache 30000 gives (12000, 30000).
        if (mTotalTime > 0) { // 文档信息获取完再回调播放时间
            mPlayedTime = msg.arg1;

            msgParamsEA.type = BasePlayerConstant.MSG_PLAY_TIME_CHANGED;
            msgParamsEA.param1 = mPlayedTime;
            msgParamsEA.param2 = mCacheTime;
        }
    }

    private void innerPlayerCacheTimeChange(Message msg, MsgParamsEventArgs msgParamsEA) {
        if (mTotalTime > 0) {
            mCacheTime = msg.arg1;

            msgParamsEA.type = BasePlayerConstant.MSG_PLAY_TIME_CHANGED;
            msgParamsEA.param1 = mPlayedTime;
            msgParamsEA.param2 = mCacheTime;
            TLog.info(this, String.format("mPlayerUID = %d, xielinbo playerTime %d, cacheTime %d", mPlayerUID, mPlayedTime, mCacheTime));
        }
    }

    private void innerPlayerBufferingChange(Message msg, MsgParamsEventArgs msgParamsEA) {
        // Before the first frame, only values below 100 pass. For example, 40 is forwarded, while
        // 100 leaves type at 0 and is not posted. The 100% report instead comes from
        // onFirstFramePresented, so the listener never sees buffering complete before a frame is
        // shown.
        if (mFirstFrameUpdated.get() || msg.arg1 < 100) {
            msgParamsEA.type = BasePlayerConstant.MSG_PLAY_BUFFERING_CHANGED;
            msgParamsEA.param1 = msg.arg1; // 缓冲百分比
        }
    }

    /**
     * Maps session states to protocol message types; states outside 1 to 8 leave type at 0 and are
     * not posted.
     */
    private void innerPlayerStateChange(int newState, MsgParamsEventArgs msgParamsEA) {
        TLog.info(this, String.format("mPlayerUID = %d, MET_CALLBACK_PLAYER_STATE_CHANGE state = %d", mPlayerUID, newState));
        switch (newState) {
            case 1:
                msgParamsEA.type = BasePlayerConstant.MSG_PLAY_BUFFERING;
                if (mStatisticsInfo != null) {
                    // Each entry into state 1 counts as one buffering episode in the statistics;
                    // the null check covers events after releasePlayer.
                    mStatisticsInfo.increaseBufferCount();
                }
                break;
            case 2:
                msgParamsEA.type = BasePlayerConstant.MSG_PLAYING;
                break;
            case 3: // 播放完毕
                msgParamsEA.type = BasePlayerConstant.MSG_PLAY_END;

                // The end message reports played and total time taken before played and cache
                // times are zeroed; total time is kept.
                msgParamsEA.param1 = mPlayedTime;
                msgParamsEA.param2 = mTotalTime;
                mCacheTime = 0;
                mPlayedTime = 0;
                break;
            case 4:
                msgParamsEA.type = BasePlayerConstant.MSG_PLAY_PAUSED;
                break;
            case 5:
                msgParamsEA.type = BasePlayerConstant.MSG_PLAY_STOPPED;
                break;
            case 6: // 失败
                msgParamsEA.type = BasePlayerConstant.MSG_PLAY_ERROR;
                break;
            case 7:
                msgParamsEA.type = BasePlayerConstant.MSG_PLAY_PREPARING;
                break;
            case 8:
                msgParamsEA.type = BasePlayerConstant.MSG_PLAY_RESUME;
                break;
            default:
                break;
        }
    }

    private void innerPlayerStatics(Message msg, MsgParamsEventArgs msgParamsEA) {
        if (msg.obj instanceof String) {
            // With a statistics listener, the payload goes to it directly on the session's thread
            // and nothing is posted. Without one, the payload becomes a statistics message, which
            // the main-thread handler drops.
            OnPlayerStatisticsListener lsn = mPlayerStatsListener.get();

            if (lsn != null) {
                lsn.handleHiidoStats((String) msg.obj);
                lsn.handleEagleEyesMetrics(VodMonitorMetric.parse((String) msg.obj));
            } else {
                msgParamsEA.type = BasePlayerConstant.MSG_PLAY_STATICS;
                msgParamsEA.param3 = (String) msg.obj;
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Called by the renderer. It acts once per media, only after the total time is known and while
     * the flag is unset. It sends, in order, a first-frame notice, a buffering report of 100, and
     * a metadata message. The first-buffer time is recorded from the playUrl start.
     */
    @Override
    public void onFirstFramePresented(String url) {
        // 首帧回调之后才能更新状态
        if (mTotalTime > 0 && !mFirstFrameUpdated.get()) {
            mFirstFrameUpdated.set(true);
            if (mStatisticsInfo != null) {
                mStatisticsInfo.setFirstBufTime(System.currentTimeMillis() - mPlayStartTime);
            }

            {
                // send first frame notice
                MsgParamsEventArgs msgParams = new MsgParamsEventArgs();
                msgParams.type = BasePlayerConstant.MSG_PLAY_PLAYER_FIRST_VIDEO_FRAME;
                msgParams.param3 = url;

                synchronized (this) {
                    if (mHandler != null) {
                        TLog.info(this, "first frame presented.");

                        mHandler.sendMessage(
                                Message.obtain(mHandler, MSG_CALLBACK_MAIN_LOOPER, msgParams)
                        );

                        mSendMsgCnt++;
                    }
                }
            }

            { // then set buffering itself done.
                // Completes buffering on the listener's side; innerPlayerBufferingChange holds
                // back the session's own 100 until this point.
                MsgParamsEventArgs msgParams = new MsgParamsEventArgs();
                msgParams.type = BasePlayerConstant.MSG_PLAY_BUFFERING_CHANGED;
                msgParams.param1 = 100;
                msgParams.param3 = url;
                synchronized (this) {
                    if (mHandler != null) {
                        mHandler.sendMessage(
                                Message.obtain(mHandler, MSG_CALLBACK_MAIN_LOOPER, msgParams)
                        );
                        mSendMsgCnt++;
                    }
                }
            }

            // The metadata message is built inside a posted runnable, so getMeta is called on the
            // main thread and the message is queued after the two above. A null result from
            // getMeta is sent as an empty string.
            final MsgParamsEventArgs msgParams = new MsgParamsEventArgs();
            msgParams.type = BasePlayerConstant.MSG_PLAY_METADATAINFO;
            msgParams.param3 = url;
            synchronized (this) {
                if (null != mHandler) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mVodPlayer != null) {
                                String metaData = mVodPlayer.getMeta(mTotalSize);

                                if (metaData == null) {
                                    msgParams.paramObj = "";
                                } else {
                                    msgParams.paramObj = metaData;
                                }

                                mHandler.sendMessage(
                                        Message.obtain(mHandler, MSG_CALLBACK_MAIN_LOOPER, msgParams)
                                );
                                mSendMsgCnt++;
                            }
                        }
                    });
                }
            }
        }
    }
}
