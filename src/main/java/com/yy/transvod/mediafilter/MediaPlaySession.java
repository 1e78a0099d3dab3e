/*
 * Every public control call only posts a message to one engine looper, so opening, download
 * chunks, player callbacks, ticks and teardown run strictly one after another on that thread, and
 * the CacheWriter handler shares the same queue. A URL goes through open and then either straight
 * to openPlayer, or through connect, repeated read steps and MSG_DOWNLOADED before openPlayer.
 * PlayerListener then drives preparation, start, states and progress. closeSource is the single
 * teardown used by reset, stop, failure, reopening and release, and every report crosses to the
 * callback thread through report. setup must run before a URL is opened, since the download and
 * cache paths use its context and CacheManager.
 */
package com.yy.transvod.mediafilter;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import com.yy.transvod.api.IVideoRender;
import com.yy.transvod.api.IVodPlayer;
import com.yy.transvod.api.VodConfig;
import com.yy.transvod.opengles.OpenGLRender;
import com.yy.transvod.opengles.OutputSurfaceView;
import com.yy.transvod.opengles.OutputTextureView;
import com.yy.transvod.transvod.CacheManager;
import com.yy.transvod.transvod.CacheWriter;
import com.yy.transvod.transvod.DnsProxy;
import com.yy.transvod.utils.FileCheckUtil;
import com.yy.transvod.utils.LightService;
import com.yy.transvod.utils.TLog;
import com.yy.transvod.yyplayer.YYPlayerProtocol;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The playback engine behind VodPlayer. It plays through the platform's MediaPlayer. An http URL is
 * first downloaded into the media cache (host looked up through DnsProxy, chunks written by
 * CacheWriter) and then played from its cache file; media larger than the cache takes is streamed.
 * Playback calls are handed to the engine thread in order, and every callback goes to
 * Callback.handleMessage on the session's own callback thread, with obj = the URL being played.
 *
 * States (5000): 1 buffering, 2 playing, 3 ended, 4 paused, 5 stopped, 6 failed, 7 preparing,
 * 8 resumed.
 */
public class MediaPlaySession implements IVodPlayer {
    /**
     * Shared by all sessions; the first session gets uid 1, which also names its two threads.
     */
    private static final AtomicInteger sUidSeed = new AtomicInteger(0);

    /**
     * Engine message codes. MSG_DOWNLOAD and MSG_READ carry their Download as obj, so a message
     * for a download that has since been closed is ignored.
     */
    private static final int MSG_OPEN = 1;
    private static final int MSG_DOWNLOAD = 2;
    private static final int MSG_READ = 3;
    private static final int MSG_DOWNLOADED = 4;
    private static final int MSG_RESET = 5;
    private static final int MSG_HOLD = 6;
    private static final int MSG_PAUSE = 7;
    private static final int MSG_RESUME = 8;
    private static final int MSG_STOP = 9;
    private static final int MSG_SEEK = 10;
    private static final int MSG_VOLUME = 11;
    private static final int MSG_REMOVE_CACHE = 12;
    private static final int MSG_WINDOW = 13;
    private static final int MSG_TICK = 14;
    private static final int MSG_RELEASE = 15;

    /**
     * Period of the position report, and of the repeated frame presentation once rendering has
     * started.
     */
    private static final int TICK_INTERVAL_MS = 500;
    /**
     * Bytes read per MSG_READ; a 1 MiB file takes 16 reads.
     */
    private static final int CHUNK_SIZE = 64 * 1024;
    /**
     * Used for the host lookup, the connect and each read.
     */
    private static final int NET_TIMEOUT_MS = 10000;

    private final int mUid = sUidSeed.incrementAndGet();
    private final YYPlayerProtocol.PlayerConfig mConfig;
    private final HandlerThread mCallbackThread;
    private final HandlerThread mEngineThread;
    private final Handler mCallbackHandler;
    private final Handler mEngineHandler;
    /**
     * Runs on the engine looper as well, so chunks sent to CacheWriter are handled in order with
     * the engine messages.
     */
    private final Handler mCacheHandler;

    private volatile IVodPlayer.Callback mCallback = null;
    private Context mContext = null;
    private CacheManager mCacheManager = null;
    private volatile OpenGLRender mRender = null;
    /**
     * Written by changeState on the engine thread and by setState from the caller; it is volatile
     * so getState sees the latest write.
     */
    private volatile int mState = 0;
    private volatile int mNetCodec = 0;

    // The fields below belong to the engine thread.
    private volatile String mUrl = null;
    /**
     * Non-null from openPlayer until closeSource; mPrepared and mStarted describe only this
     * instance.
     */
    private MediaPlayer mPlayer = null;
    /**
     * A TextureView render makes a new Surface for each getWindow; the engine releases the one it
     * gave the MediaPlayer once it is replaced.
     */
    private Surface mSurface = null;
    /**
     * Non-null from open until the download finishes, fails or is closed.
     */
    private Download mDownload = null;
    /**
     * Exists only while a download is writing to the cache.
     */
    private CacheWriter mCacheWriter = null;
    /**
     * CacheWriter holds its callback weakly, so the session keeps it. CacheWriter calls it from the
     * engine thread, and it hands the message on to the callback thread.
     */
    private final IVodPlayer.Callback mCacheCallback = new IVodPlayer.Callback() {
        @Override
        public void handleMessage(Message msg) {
            report(msg.what, msg.arg1, msg.arg2, msg.obj);
        }

        @Override
        public boolean isSeeking() {
            return MediaPlaySession.this.isSeeking();
        }
    };
    /**
     * Whether onPrepared starts playback: play sets it and pause clears it.
     */
    private boolean mAutoStart = false;
    /**
     * While true, MSG_READ messages are consumed without reading. This ends the read chain until
     * MSG_HOLD clears the flag.
     */
    private boolean mHold = false;
    private boolean mPrepared = false;
    private boolean mStarted = false;
    /**
     * Whether mSource is a local file; only then are the size, the codec and full buffering taken
     * from it.
     */
    private boolean mFromFile = false;
    private String mSource = null;
    private boolean mRenderingStarted = false;
    /**
     * Volume from 0 to 100, or -1 before any setVolume, in which case new players keep their
     * default volume.
     */
    private int mVolume = -1;
    /**
     * Counts the buffering starts of the current source; reported with 5014 and in the statistics.
     */
    private int mStalls = 0;
    /**
     * ms, taken from the prepared player.
     */
    private volatile int mDuration = 0;
    private volatile int mWidth = 0;
    private volatile int mHeight = 0;
    /**
     * Bytes: the HTTP content length during a download or stream, the file length for a file
     * source.
     */
    private volatile long mSize = 0;

    // Kept for the native engine's settings; the platform player has nothing to apply them to.
    private int mCacheTime = 0;
    private int mCacheMinInterval = 0;
    private Map<String, Set<String>> mMultiDomain = null;
    private int mSurfaceWidth = 0;
    private int mSurfaceHeight = 0;

    /**
     * One http download: host lookup, then one chunk per MSG_READ so that other calls are handled
     * between chunks.
     */
    private static class Download {
        final String url;
        HttpURLConnection connection = null;
        InputStream input = null;
        /**
         * -1 when the server sends no length.
         */
        long length = 0;
        long received = 0;
        /**
         * Set when the Download is made in open, so the rate in 5013 includes the host lookup and
         * the wait before it.
         */
        long startTime = System.currentTimeMillis();

        Download(String url) {
            this.url = url;
        }

        /**
         * Does nothing before connect has opened the connection.
         */
        void close() {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Both threads start here and live until release. mCallbackHandler drops messages while no
     * callback is set, so reports made before setCallback are lost.
     */
    public MediaPlaySession(YYPlayerProtocol.PlayerConfig config) {
        mConfig = config;

        mCallbackThread = new HandlerThread("vod-callback-" + mUid);
        mCallbackThread.start();
        mCallbackHandler = new Handler(mCallbackThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                IVodPlayer.Callback callback = mCallback;
                if (callback != null) {
                    callback.handleMessage(msg);
                }
            }
        };

        mEngineThread = new HandlerThread("vod-engine-" + mUid);
        mEngineThread.start();
        mEngineHandler = new Handler(mEngineThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                handleEngineMessage(msg);
            }
        };
        // Messages that arrive after closeSource has set mCacheWriter to null are dropped here.
        mCacheHandler = new Handler(mEngineThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (mCacheWriter != null) {
                    mCacheWriter.handleMessage(msg);
                }
            }
        };
    }

    @Override
    public void setCallback(IVodPlayer.Callback callback) {
        mCallback = callback;
    }

    @Override
    public void setup(Context context, Object view) {
        mContext = context;
        // DnsProxy gets a default PlayerConfig when the session was made without one.
        DnsProxy.setContext(context, mConfig != null ? mConfig : new YYPlayerProtocol.PlayerConfig());
        mCacheManager = new CacheManager(context);
        // Null when view is neither a TextureView nor a SurfaceView; the player then plays with no
        // window attached.
        mRender = createRender(context, view);
    }

    private OpenGLRender createRender(Context context, Object view) {
        if (view instanceof TextureView) {
            return new OutputTextureView(context, (View) view, mUid);
        }
        if (view instanceof SurfaceView) {
            return new OutputSurfaceView(context, (View) view, mUid);
        }
        return null;
    }

    @Override
    public int getUid() {
        return mUid;
    }

    @Override
    public IVideoRender getVideoRender() {
        return mRender;
    }

    @Override
    public int getState() {
        return mState;
    }

    @Override
    public void setState(int state) {
        mState = state;
    }

    @Override
    public void prepareToPlay(String url) {
        // arg1 0 opens without starting; play sends 1.
        mEngineHandler.obtainMessage(MSG_OPEN, 0, 0, url).sendToTarget();
    }

    @Override
    public void play(String url) {
        mEngineHandler.obtainMessage(MSG_OPEN, 1, 0, url).sendToTarget();
    }

    @Override
    public void resetPreparing() {
        mEngineHandler.sendEmptyMessage(MSG_RESET);
    }

    @Override
    public void pausePrepareData(boolean pause) {
        // arg1 1 holds the download, 0 lets it go on.
        mEngineHandler.obtainMessage(MSG_HOLD, pause ? 1 : 0, 0).sendToTarget();
    }

    @Override
    public void pause() {
        mEngineHandler.sendEmptyMessage(MSG_PAUSE);
    }

    @Override
    public void resume() {
        mEngineHandler.sendEmptyMessage(MSG_RESUME);
    }

    @Override
    public void stop() {
        mEngineHandler.sendEmptyMessage(MSG_STOP);
    }

    @Override
    public void seekTo(long milliSecs) {
        // Cast to int for the message argument; MediaPlayer.seekTo takes int ms as well.
        mEngineHandler.obtainMessage(MSG_SEEK, (int) milliSecs, 0).sendToTarget();
    }

    @Override
    public void setVolume(int volume) {
        mEngineHandler.obtainMessage(MSG_VOLUME, volume, 0).sendToTarget();
    }

    @Override
    public void removeCurrentCache() {
        mEngineHandler.sendEmptyMessage(MSG_REMOVE_CACHE);
    }

    @Override
    public void surfaceCreated() {
        // arg1 1 attaches the render's current window, 0 detaches it.
        mEngineHandler.obtainMessage(MSG_WINDOW, 1, 0).sendToTarget();
    }

    @Override
    public void surfaceDestroyed() {
        mEngineHandler.obtainMessage(MSG_WINDOW, 0, 0).sendToTarget();
    }

    /**
     * The render takes the new view, or a new render is made for a view of the other kind. The
     * next frame counts as first, and the MediaPlayer gets the new window.
     */
    @Override
    public void replaceView(Context context, Object view) {
        OpenGLRender render = mRender;
        // A view of the kind the current render already handles is passed to it; a null view or a
        // view of another type fails both tests and, with a render present, also goes to
        // replaceView.
        if ((view instanceof TextureView && !(render instanceof OutputTextureView))
                || (view instanceof SurfaceView && !(render instanceof OutputSurfaceView))) {
            // The new render is published before the old one is released, so callers reading
            // mRender get the new one from this point on.
            mRender = createRender(context, view);
            if (render != null) {
                render.replaceView(null);
                render.release();
            }
        } else if (render != null) {
            render.replaceView(view);
            render.clearRender();
        }
        // Queues MSG_WINDOW behind any earlier engine messages, so the player takes the new
        // render's window.
        surfaceCreated();
    }

    @Override
    public void clearRender() {
        OpenGLRender render = mRender;
        if (render != null) {
            render.clearRender();
        }
    }

    @Override
    public void release() {
        // quitSafely lets the messages queued before it run, MSG_RELEASE included, and drops
        // anything sent later. The render is released on the caller's thread at once, possibly
        // before MSG_RELEASE runs.
        mEngineHandler.sendEmptyMessage(MSG_RELEASE);
        mEngineThread.quitSafely();
        OpenGLRender render = mRender;
        if (render != null) {
            render.release();
        }
    }

    /**
     * 2000 for H.264, 2002 for H.265, else 0, from the track info of the current media.
     */
    @Override
    public int getNetCodec() {
        return mNetCodec;
    }

    @Override
    public boolean isCacheComplete(String url) {
        // False before setup; a non-null cache file from CacheManager is taken as complete.
        return mContext != null && CacheManager.getCacheFileByURL(mContext, url) != null;
    }

    /**
     * What is known of the current media, as JSON; null before anything is known. key is not used.
     */
    @Override
    public String getMeta(int key) {
        // Read once, so the JSON names a single URL even if the engine changes mUrl in the
        // meantime.
        String url = mUrl;
        if (url == null) {
            return null;
        }
        try {
            return new JSONObject().put("url", url).put("duration", mDuration).put("width", mWidth)
                    .put("height", mHeight).put("size", mSize).toString();
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public void setCacheTime(int cacheTime, int flag) {
        // flag is not kept.
        mCacheTime = cacheTime;
    }

    @Override
    public void updateCacheMinInterval(int seconds) {
        mCacheMinInterval = seconds;
    }

    @Override
    public void updateConfigMultiDomain(Map<String, Set<String>> multiDomain) {
        mMultiDomain = multiDomain;
    }

    @Override
    public void surfaceChanged(int width, int height) {
        mSurfaceWidth = width;
        mSurfaceHeight = height;
    }

    private boolean isSeeking() {
        // With no callback set, seeking counts as false, so position ticks are reported.
        IVodPlayer.Callback callback = mCallback;
        return callback != null && callback.isSeeking();
    }

    /**
     * All reports go through here so that the receiver always runs on the callback thread, in the
     * order they were sent.
     */
    private void report(int what, int arg1, int arg2, Object obj) {
        mCallbackHandler.obtainMessage(what, arg1, arg2, obj).sendToTarget();
    }

    private void changeState(int state) {
        mState = state;
        // arg1 carries the new state from the list in the class comment; obj is the current URL.
        report(5000, state, 0, mUrl);
    }

    private void handleEngineMessage(Message msg) {
        switch (msg.what) {
            case MSG_OPEN:
                open((String) msg.obj, msg.arg1 == 1);
                break;
            case MSG_DOWNLOAD:
                // Only the current download connects; one queued by LightService for a source that
                // has since been closed is ignored.
                if (msg.obj == mDownload) {
                    connect(mDownload);
                }
                break;
            case MSG_READ:
                if (msg.obj == mDownload && !mHold) {
                    read(mDownload);
                }
                break;
            case MSG_DOWNLOADED:
                // Queued after the last chunk, so CacheWriter has written the whole file.
                if (mCacheWriter != null) {
                    mCacheWriter.quit();
                    mCacheWriter = null;
                }
                // Plays from the cache file, so the codec and buffering are taken from a local
                // file.
                openPlayer(CacheManager.getCacheFilePathByURL(mUrl), true);
                break;
            case MSG_RESET:
                // Tears down without reporting a state. mUrl stays, but since nothing is left
                // open, a following play of that URL opens it anew.
                closeSource();
                break;
            case MSG_HOLD:
                mHold = msg.arg1 == 1;
                if (!mHold && mDownload != null && mDownload.input != null) {
                    // Removing first keeps a single read chain if a read was still queued.
                    mEngineHandler.removeMessages(MSG_READ);
                    mEngineHandler.obtainMessage(MSG_READ, mDownload).sendToTarget();
                }
                break;
            case MSG_PAUSE:
                // Clearing autostart stops a prepare in progress from starting playback when it
                // completes.
                mAutoStart = false;
                mEngineHandler.removeMessages(MSG_TICK);
                if (mStarted) {
                    mPlayer.pause();
                }
                // State 4 is reported even when nothing had started.
                changeState(4);
                break;
            case MSG_RESUME:
                if (mPrepared) {
                    // Only a player that is not playing is restarted; a resume during playback
                    // reports nothing.
                    if (!mPlayer.isPlaying()) {
                        changeState(8);
                        start();
                    }
                } else {
                    // Before preparation, resume only arms autostart when a player or a download
                    // is in progress; with nothing open it has no effect.
                    mAutoStart = mPlayer != null || mDownload != null;
                }
                break;
            case MSG_STOP:
                if (mStarted) {
                    // Statistics are sent only for a source that started playing, and before
                    // closeSource releases the player whose position they read.
                    report(5009, 0, 0, statistics());
                }
                closeSource();
                changeState(5);
                break;
            case MSG_SEEK:
                if (mPrepared) {
                    // Ignored until prepared; the result comes back in onSeekComplete as 5016.
                    mPlayer.seekTo(msg.arg1);
                }
                break;
            case MSG_VOLUME:
                mVolume = msg.arg1;
                if (mPlayer != null) {
                    // 0 to 100 maps to MediaPlayer's 0.0 to 1.0 for both channels; for example, 50
                    // gives 0.5.
                    mPlayer.setVolume(mVolume / 100f, mVolume / 100f);
                }
                break;
            case MSG_REMOVE_CACHE:
                if (mUrl != null) {
                    // Deletes the file of the current URL and its entry in the cache index, keyed
                    // by the URL's last path component; commit writes the index before the next
                    // message is handled.
                    new File(CacheManager.getCacheFilePathByURL(mUrl)).delete();
                    mContext.getSharedPreferences(VodConfig.getInstance().getCacheMap(), Context.MODE_PRIVATE)
                            .edit().remove(FileCheckUtil.getLastPathComponent(mUrl)).commit();
                }
                break;
            case MSG_WINDOW:
                // With no player, the window is taken up by attachWindow when the next player
                // opens.
                if (mPlayer != null) {
                    if (msg.arg1 == 1) {
                        attachWindow();
                    } else {
                        // The player lets go of the window before its Surface is released.
                        mPlayer.setDisplay(null);
                        releaseSurface();
                    }
                }
                break;
            case MSG_TICK:
                // 5003 carries the current position in ms; it is held back while a seek is in
                // progress.
                if (!isSeeking()) {
                    report(5003, mPlayer.getCurrentPosition(), 0, mUrl);
                }
                if (mRenderingStarted) {
                    presentFrame();
                }
                // Re-posts itself, so a single chain runs until pause, completion, an error or
                // closeSource removes it.
                mEngineHandler.sendEmptyMessageDelayed(MSG_TICK, TICK_INTERVAL_MS);
                break;
            case MSG_RELEASE:
                // The callback thread ends after the reports already made.
                closeSource();
                mCallbackThread.quitSafely();
                break;
        }
    }

    /**
     * A play of the URL that prepareToPlay opened starts it; anything else opens the URL anew:
     * from the cache when it is complete there, by download for http, else straight from the
     * MediaPlayer.
     */
    private void open(String url, boolean autoStart) {
        // Only a play of the same URL that has not started, with a player or download in progress,
        // skips reopening. For example, prepareToPlay(u) then play(u) starts at once if prepared
        // or else arms autostart, while play(u) after playback has started reopens u.
        if (autoStart && url.equals(mUrl) && !mStarted && (mPlayer != null || mDownload != null)) {
            mAutoStart = true;
            if (mPrepared) {
                start();
            }
            return;
        }

        // Removes everything of the previous source, including its queued messages, before the new
        // one starts.
        closeSource();
        // Each source opened anew reports its own first frame.
        clearRender();
        mUrl = url;
        mAutoStart = autoStart;
        // Metadata of the previous source is cleared so that getMeta and the statistics describe
        // only this one.
        mStalls = 0;
        mDuration = 0;
        mWidth = 0;
        mHeight = 0;
        mSize = 0;
        mNetCodec = 0;
        changeState(7);

        // A complete cache file wins over the network, even for an http URL.
        if (isCacheComplete(url)) {
            openPlayer(CacheManager.getCacheFilePathByURL(url), true);
        } else if (url.startsWith("http://")) {
            final Download download = new Download(url);
            mDownload = download;
            // A stopped download deletes its partial file on LightService; the new one starts
            // after that deletion.
            LightService.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    mEngineHandler.obtainMessage(MSG_DOWNLOAD, download).sendToTarget();
                }
            });
        } else {
            // No "://" means a local path and a file source; any other URL is streamed by the
            // MediaPlayer itself.
            openPlayer(url, !url.contains("://"));
        }
    }

    /**
     * Runs on the engine thread and blocks it during the lookup and the response, up to
     * NET_TIMEOUT_MS each. It ends in a failure, a direct stream, or a cache download with its
     * first read queued.
     */
    private void connect(Download download) {
        try {
            URL url = new URL(download.url);
            // "success|ip1,ip2,|ttl" or "fail|code"
            String[] answer = new String(DnsProxy.getHostByName(url.getHost(), NET_TIMEOUT_MS, 0)).split("\\|");
            // A failed answer, a missing address list or an empty one fails the open; with
            // "fail|code", the code goes out as the extra of 5010.
            if (!"success".equals(answer[0]) || answer.length < 2 || answer[1].isEmpty()) {
                TLog.error(this, "host lookup failed: " + url.getHost());
                fail(MediaPlayer.MEDIA_ERROR_IO, "fail".equals(answer[0]) ? Integer.parseInt(answer[1]) : 0);
                return;
            }
            // Only the first address is tried.
            String ip = answer[1].split(",")[0];
            // An address with a colon is IPv6 and needs brackets in a URL. The original port and
            // file part are kept, and getPort's -1 means the scheme's default port.
            URL target = new URL(url.getProtocol(), ip.indexOf(':') >= 0 ? "[" + ip + "]" : ip, url.getPort(), url.getFile());
            download.connection = (HttpURLConnection) target.openConnection();
            // The request goes to the address, so the original host and port are sent in the Host
            // header.
            download.connection.setRequestProperty("Host", url.getAuthority());
            download.connection.setConnectTimeout(NET_TIMEOUT_MS);
            download.connection.setReadTimeout(NET_TIMEOUT_MS);
            int status = download.connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                TLog.error(this, "download failed: " + status + " " + download.url);
                fail(MediaPlayer.MEDIA_ERROR_IO, status);
                return;
            }

            download.length = download.connection.getContentLengthLong();
            mSize = download.length;
            // 5005 carries the content length, cast to int, before the cache decision.
            report(5005, (int) download.length, 0, download.url);
            // An unknown length, or more than CacheManager allows, cannot be cached, so the
            // MediaPlayer streams the original URL itself and mSize keeps the content length.
            if (download.length <= 0 || download.length > mCacheManager.getMaxCacheLength()) {
                TLog.info(this, "stream without cache: " + download.url);
                download.close();
                mDownload = null;
                openPlayer(download.url, false);
                return;
            }

            download.input = download.connection.getInputStream();
            // A new writer for each download; message 1 with the URL reaches it before any chunk
            // message 2.
            mCacheWriter = new CacheWriter(mCacheManager, mContext);
            mCacheWriter.setVodPlayerCallback(new WeakReference<IVodPlayer.Callback>(mCacheCallback));
            mCacheWriter.setCacheSizeInByte(download.length);
            mCacheHandler.obtainMessage(1, download.url).sendToTarget();
            // State 1 while the download fills the cache; no player exists yet.
            changeState(1);
            mEngineHandler.obtainMessage(MSG_READ, download).sendToTarget();
        } catch (IOException e) {
            TLog.error(this, "download failed: " + e + " " + download.url);
            fail(MediaPlayer.MEDIA_ERROR_IO, 0);
        }
    }

    private void read(Download download) {
        try {
            byte[] buffer = new byte[CHUNK_SIZE];
            int count = download.input.read(buffer);
            if (count > 0) {
                Message msg = mCacheHandler.obtainMessage(2);
                Bundle bundle = new Bundle();
                bundle.putLong("pos", download.received);
                // The buffer is copied to its real length, and the chunk's offset is received
                // before it grows.
                bundle.putByteArray("data", Arrays.copyOf(buffer, count));
                msg.setData(bundle);
                msg.sendToTarget();
                download.received += count;
                // 5001 carries the percentage so far: after 3 chunks of a 256 KiB file, 196608 *
                // 100 / 262144 = 75.
                report(5001, (int) (download.received * 100 / download.length), 0, download.url);
            }
            // A stream that ends short of the content length fails; otherwise the next chunk is
            // queued behind any other waiting engine message.
            if (download.received < download.length) {
                if (count < 0) {
                    throw new IOException("stream ended at " + download.received);
                }
                mEngineHandler.obtainMessage(MSG_READ, download).sendToTarget();
                return;
            }

            download.close();
            mDownload = null;
            // At least 1 ms, so the division never divides by zero. 5013 gets bytes per second and
            // the total bytes: for example, 1048576 bytes in 2000 ms gives 524288.
            long elapsed = Math.max(1, System.currentTimeMillis() - download.startTime);
            report(5013, (int) (download.received * 1000 / elapsed), (int) download.received, download.url);
            mEngineHandler.sendEmptyMessage(MSG_DOWNLOADED);
        } catch (IOException e) {
            TLog.error(this, "download failed: " + e + " " + download.url);
            fail(MediaPlayer.MEDIA_ERROR_IO, 0);
        }
    }

    /**
     * 5010, then state 6. A failed lookup or download gives MEDIA_ERROR_IO with the lookup's error
     * code or the HTTP status (0 for an I/O error).
     */
    private void fail(int what, int extra) {
        // Closing first stops further player and download activity for the failed source; mUrl
        // stays for the report.
        closeSource();
        report(5010, what, extra, mUrl);
        changeState(6);
    }

    /**
     * Builds a fresh MediaPlayer for the current source, with one PlayerListener for all events;
     * preparation finishes later in onPrepared on the engine thread.
     */
    private void openPlayer(String source, boolean fromFile) {
        mFromFile = fromFile;
        mSource = source;
        if (fromFile) {
            // File.length gives 0 when the file does not exist.
            mSize = new File(source).length();
        }
        PlayerListener listener = new PlayerListener();
        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(listener);
        mPlayer.setOnCompletionListener(listener);
        mPlayer.setOnErrorListener(listener);
        mPlayer.setOnInfoListener(listener);
        mPlayer.setOnSeekCompleteListener(listener);
        mPlayer.setOnVideoSizeChangedListener(listener);
        mPlayer.setOnBufferingUpdateListener(listener);
        try {
            mPlayer.setDataSource(source);
            // The window and volume are set before prepareAsync, so they are in place once the
            // player is prepared.
            attachWindow();
            if (mVolume >= 0) {
                mPlayer.setVolume(mVolume / 100f, mVolume / 100f);
            }
            mPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            TLog.error(this, "cannot open " + source + ": " + e);
            // Any setup failure becomes 5010 with MEDIA_ERROR_UNKNOWN and MEDIA_ERROR_IO, followed
            // by state 6.
            fail(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    /**
     * Called only with a player present. A SurfaceView render gives a SurfaceHolder and a
     * TextureView render a Surface; with no render or window, nothing is set.
     */
    private void attachWindow() {
        OpenGLRender render = mRender;
        Object window = render != null ? render.getWindow() : null;
        if (window instanceof SurfaceHolder) {
            mPlayer.setDisplay((SurfaceHolder) window);
        } else if (window instanceof Surface) {
            mPlayer.setSurface((Surface) window);
        }
        // The old Surface is released only after the player has taken the new window; mSurface
        // keeps only a Surface, never a holder.
        releaseSurface();
        mSurface = window instanceof Surface ? (Surface) window : null;
    }

    private void releaseSurface() {
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
    }

    /**
     * Called only once prepared. Removing pending ticks before posting keeps one tick chain even
     * after repeated starts.
     */
    private void start() {
        mPlayer.start();
        mStarted = true;
        changeState(2);
        mEngineHandler.removeMessages(MSG_TICK);
        mEngineHandler.sendEmptyMessageDelayed(MSG_TICK, TICK_INTERVAL_MS);
    }

    /**
     * The render reports its first frame on the callback thread, after the total time it needs.
     */
    private void presentFrame() {
        // Captured now, so the callback thread uses this render and URL even if the engine changes
        // them afterwards.
        final OpenGLRender render = mRender;
        final String url = mUrl;
        if (render != null) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    render.onFramePresented(url);
                }
            });
        }
    }

    /**
     * Ends the download and the playback of the current source. The URL stays known.
     */
    private void closeSource() {
        // Pending reads, ticks and downloaded notices would otherwise act on the source being torn
        // down.
        mEngineHandler.removeMessages(MSG_TICK);
        mEngineHandler.removeMessages(MSG_READ);
        mEngineHandler.removeMessages(MSG_DOWNLOADED);
        // Chunks not yet written to the cache are dropped together with the writer.
        mCacheHandler.removeCallbacksAndMessages(null);
        if (mDownload != null) {
            mDownload.close();
            mDownload = null;
        }
        if (mCacheWriter != null) {
            mCacheWriter.quit();
            mCacheWriter = null;
        }
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        releaseSurface();
        mPrepared = false;
        mStarted = false;
        mRenderingStarted = false;
    }

    /**
     * The keys match VodMonitorMetric.parse; playedTime is the player's position at this moment,
     * or 0 without a player.
     */
    private String statistics() {
        try {
            return new JSONObject().put("url", mUrl).put("totalTime", mDuration)
                    .put("playedTime", mPlayer != null ? mPlayer.getCurrentPosition() : 0)
                    .put("size", mSize).put("stalls", mStalls).toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The codec of the media's first H.264 or H.265 video track. Only a file is read: a stream
     * would be fetched on the engine thread.
     */
    private static int netCodecOf(String path) {
        // Any failure leaves 0, and the extractor is released on every path.
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if ("video/avc".equals(mime)) {
                    return 2000;
                }
                if ("video/hevc".equals(mime)) {
                    return 2002;
                }
            }
        } catch (IOException | RuntimeException e) {
            TLog.warn("MediaPlaySession", "no track info: " + e);
        } finally {
            extractor.release();
        }
        return 0;
    }

    /**
     * MediaPlayer calls these on the engine thread, where it was made.
     */
    private class PlayerListener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnSeekCompleteListener,
            MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnBufferingUpdateListener {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Ignores a player that is no longer the current one.
            if (mp != mPlayer) {
                return;
            }
            mPrepared = true;
            mDuration = mp.getDuration();
            // Streams report codec 0, since only a file is probed.
            mNetCodec = mFromFile ? netCodecOf(mSource) : 0;
            report(5002, mDuration, 0, mUrl);
            if (mFromFile) {
                // A file is fully available, so 5004 reports the whole duration at once; streams
                // report it through onBufferingUpdate.
                report(5004, mDuration, 0, mUrl);
            }
            if (mAutoStart) {
                start();
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            // Stops the position reports; the player stays until stop or a new open.
            mEngineHandler.removeMessages(MSG_TICK);
            report(5009, 0, 0, statistics());
            changeState(3);
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            TLog.error(MediaPlaySession.this, "player error " + what + ", " + extra);
            mEngineHandler.removeMessages(MSG_TICK);
            // MEDIA_ERROR_UNSUPPORTED in extra goes out as 5100 instead of 5010.
            if (extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED) {
                report(5100, what, extra, mUrl);
            } else {
                report(5010, what, extra, mUrl);
            }
            changeState(6);
            // Returning true keeps MediaPlayer from also calling onCompletion.
            return true;
        }

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                // From here on, every tick presents a frame again.
                mRenderingStarted = true;
                presentFrame();
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                mStalls++;
                changeState(1);
                // Unlike the other reports, obj is the stall count, not the URL.
                report(5014, 0, 0, Integer.valueOf(mStalls));
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                changeState(2);
            }
            return false;
        }

        @Override
        public void onSeekComplete(MediaPlayer mp) {
            report(5016, mp.getCurrentPosition(), 0, mUrl);
        }

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            mWidth = width;
            mHeight = height;
            report(5015, width, height, mUrl);
        }

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            report(5001, percent, 0, mUrl);
            // 5004 carries the buffered part in ms: at 40% of a 90000 ms media, it is 36000.
            report(5004, mDuration * percent / 100, 0, mUrl);
        }
    }
}
