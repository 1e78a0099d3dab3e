/*
 * Drives the player API end to end against the host from PlayerTestBase. It plays served URLs,
 * steps the main looper, and checks the message stream, the platform player's shadow and fields
 * read by reflection. Every player comes from newPlayer, so all their messages land in the shared
 * list and teardown releases them. Statistics arrive through a separate listener, whose two
 * callbacks fill mStats and mMetrics.
 */
package com.yy.transvod.api;

import static com.yy.transvod.yyplayer.BasePlayerConstant.*;
import static org.junit.Assert.*;

import android.os.Looper;
import android.os.Message;
import android.view.SurfaceView;
import android.view.TextureView;

import com.yy.transvod.PlayerTestBase;
import com.yy.transvod.opengles.OutputSurfaceView;
import com.yy.transvod.opengles.OutputTextureView;
import com.yy.transvod.yyplayer.MsgParamsEventArgs;
import com.yy.transvod.yyplayer.OnPlayerStatisticsListener;
import com.yy.transvod.yyplayer.PlayerStatisticsInfo;
import com.yy.transvod.yyplayer.PlayerStatisticsInfoWrapper;
import com.yy.transvod.yyplayer.YYPlayerProtocol;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VodPlayerTest extends PlayerTestBase {
    /**
     * Raw statistics strings; the statistics test expects one per finished playback.
     */
    private final List<String> mStats = new CopyOnWriteArrayList<>();
    /**
     * The same statistics as objects.
     */
    private final List<VodMonitorMetric> mMetrics = new CopyOnWriteArrayList<>();
    private final OnPlayerStatisticsListener mStatsListener = new OnPlayerStatisticsListener() {
        @Override
        public void handleHiidoStats(String strStats) {
            mStats.add(strStats);
        }

        @Override
        public void handleEagleEyesMetrics(VodMonitorMetric monitorMetric) {
            mMetrics.add(monitorMetric);
        }
    };

    @Test
    public void eachPlayerRendersOnItsOwnView() {
        TextureView textureView = new TextureView(context);
        SurfaceView surfaceView = new SurfaceView(context);
        YYPlayerProtocol onTexture = newPlayer(textureView);
        YYPlayerProtocol onSurface = newPlayer(surfaceView);
        // A TextureView yields an OutputTextureView render and a SurfaceView yields an
        // OutputSurfaceView, each bound to the view it was given.
        assertSame(textureView, ((OutputTextureView) onTexture.getVideoRender()).getView());
        assertSame(surfaceView, ((OutputSurfaceView) onSurface.getVideoRender()).getView());
        // Two players made one after the other get different ids.
        assertNotEquals(onTexture.getPlayerUID(), onSurface.getPlayerUID());
    }

    @Test
    public void playUrlReportsThePlaybackToItsEnd() throws Exception {
        String url = serve("/a.mp4", 100000);
        YYPlayerProtocol player = newPlayer(new TextureView(context));
        player.playUrl(url);
        // Two position updates show that playback is under way before the state is checked.
        waitUntil(() -> count(MSG_PLAY_TIME_CHANGED) >= 2);
        assertTrue(player.isPlaying());
        assertEquals(3000, player.getLength());
        // Positions are in milliseconds, as the 3000 ms length shows.
        assertTrue(player.getTime() >= 500);
        assertEquals(url, player.getPlayingUrl());

        MsgParamsEventArgs end = waitFor(MSG_PLAY_END);
        assertFalse(player.isPlaying());
        // param2 of the end message carries the length, and param1 carries the final position,
        // which equals the last position update.
        assertEquals(3000, end.param2);
        assertEquals(last(MSG_PLAY_TIME_CHANGED).param1, end.param1);
        List<Integer> types = types();
        // Preparing is always the first message of a playback.
        assertEquals(MSG_PLAY_PREPARING, (int) types.get(0));
        assertEquals(3000, last(MSG_PLAY_TOTAL_TIME).param1);
        int first = types.indexOf(MSG_PLAY_PLAYER_FIRST_VIDEO_FRAME);
        assertTrue(types.indexOf(MSG_PLAY_TOTAL_TIME) < types.indexOf(MSG_PLAYING));
        // Right after the first frame come a buffering update with param1 100 and then the
        // metadata, whose paramObj is a JSON string holding the duration.
        assertEquals(Arrays.asList(MSG_PLAY_BUFFERING_CHANGED, MSG_PLAY_METADATAINFO), types.subList(first + 1, first + 3));
        assertEquals(100, messages.get(first + 1).param1);
        assertTrue(((String) messages.get(first + 2).paramObj).contains("\"duration\":3000"));
        // Positions must never go backwards; starting at -1 lets the first one pass.
        long position = -1;
        for (MsgParamsEventArgs m : messages) {
            if (m.type == MSG_PLAY_TIME_CHANGED) {
                assertTrue(m.param1 >= position);
                position = m.param1;
            }
        }
        // The last position must be at least 2500 of the 3000 ms.
        assertTrue(position >= 2500);
    }

    @Test
    public void preparedUrlPlaysWithoutAnotherDownloadAndHeldDataWaits() throws Exception {
        String url = serve("/a.mp4", 1000000);
        YYPlayerProtocol player = newPlayer(new TextureView(context));
        player.prepareToPlayUrl(url);
        // Holds the data download; for the next 500 ms no total time may arrive and the cache must
        // not be complete.
        player.pausePrepareData(true);
        idle(500);
        assertEquals(0, count(MSG_PLAY_TOTAL_TIME));
        assertFalse(player.isCacheComplete(url));

        player.pausePrepareData(false);
        // Releasing the hold lets preparation finish, which reports the total time.
        waitFor(MSG_PLAY_TOTAL_TIME);
        idle(200);
        // Preparing alone never starts playback, not even 200 ms after the total time arrives.
        assertEquals(0, count(MSG_PLAYING));
        player.play();
        waitFor(MSG_PLAYING);
        // A single request means play used the prepared data rather than fetching the URL again.
        assertEquals(1, requests.get());
    }

    @Test
    public void pauseResumeAndStop() throws Exception {
        YYPlayerProtocol player = newPlayer(new TextureView(context));
        player.playUrl(serve("/a.mp4", 1000));
        waitFor(MSG_PLAYING);
        player.pausePlay();
        waitFor(MSG_PLAY_PAUSED);
        assertFalse(player.isPlaying());

        messages.clear();
        player.play();
        waitFor(MSG_PLAYING);
        // After a pause, play reports MSG_PLAY_RESUME before MSG_PLAYING.
        assertEquals(Arrays.asList(MSG_PLAY_RESUME, MSG_PLAYING), types().subList(0, 2));
        player.stopPlay();
        waitFor(MSG_PLAY_STOPPED);
        // Stopping resets both the position and the length to 0.
        assertEquals(0, player.getTime());
        assertEquals(0, player.getLength());
    }

    @Test
    public void positionsWaitForTheSeekToComplete() throws Exception {
        // Media of 10 s, so the seek target of 6000 ms lies inside it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> media(10000));
        YYPlayerProtocol player = newPlayer(new TextureView(context));
        player.playUrl(serve("/a.mp4", 1000));
        waitFor(MSG_PLAY_TIME_CHANGED);
        // From here on, each seek on the platform player takes 1000 ms.
        mediaPlayer.setSeekDelay(1000);
        player.setTime(6000);
        int positions = count(MSG_PLAY_TIME_CHANGED);
        idle(800);
        // No position update may arrive during the first 800 ms of the seek, so stale positions
        // are held back until the seek completes.
        assertEquals(positions, count(MSG_PLAY_TIME_CHANGED));
        // Once the seek completes, positions reach the 6000 ms target.
        waitUntil(() -> last(MSG_PLAY_TIME_CHANGED).param1 >= 6000);
    }

    @Test
    public void messagesOfAnEarlierUrlAreDropped() throws Exception {
        String first = serve("/a.mp4", 1000);
        YYPlayerProtocol player = newPlayer(new TextureView(context));
        player.playUrl(first);
        waitFor(MSG_PLAYING);
        // positions of the first URL reach the main thread but are not delivered yet
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        // Waits up to 250 rounds of 20 ms of real time for a background thread to post to the main
        // looper, which is left busy and not run here.
        for (int i = 0; i < 250 && Shadows.shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(20);
        }
        // Position messages of the first URL are now queued but not yet delivered.
        assertFalse(Shadows.shadowOf(Looper.getMainLooper()).isIdle());

        int from = messages.size();
        String second = serve("/b.mp4", 1000);
        player.playUrl(second);
        // param3 carries the URL that the message belongs to.
        waitUntil(() -> second.equals(last(MSG_PLAYING).param3));
        // None of the messages after the switch may carry the first URL, including those that were
        // queued before it.
        for (MsgParamsEventArgs m : messages.subList(from, messages.size())) {
            assertNotEquals(first, m.param3);
        }
    }

    @Test
    public void statisticsGoToTheirListenerOnly() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = media(3000);
            // One underrun of 300 ms at 1000 ms, which the metrics count as one stall.
            info.scheduleBufferUnderrunAtOffset(1000, 300);
            return info;
        });
        String url = serve("/a.mp4", 1000);
        YYPlayerProtocol player = newPlayer(new TextureView(context));
        player.setOnPlayerStatisticsListener(mStatsListener);
        player.playUrl(url);
        waitFor(MSG_PLAY_END);
        // Exactly one statistics string per finished playback.
        assertEquals(1, mStats.size());
        // Parsing the string must give the same values as the metric object; both are checked
        // together below.
        VodMonitorMetric parsed = VodMonitorMetric.parse(mStats.get(0));
        VodMonitorMetric metric = mMetrics.get(0);
        assertEquals(url, metric.url);
        assertEquals(3000, metric.totalTime);
        assertEquals(3000, metric.playedTime);
        // size is the number of bytes served, 1000.
        assertEquals(1000, metric.size);
        assertEquals(1, metric.stalls);
        assertEquals(Arrays.asList(url, 3000, 3000, 1000L, 1),
                Arrays.asList(parsed.url, parsed.totalTime, parsed.playedTime, parsed.size, parsed.stalls));
        PlayerStatisticsInfoWrapper info = player.getPlayerStatisticsInfoWrapper();
        assertEquals(2, info.mBufferCount); // the download and the stall
        assertTrue(info.mFirstBufTime > 0);
        // The playback is reported as not using the cache.
        assertEquals(PlayerStatisticsInfo.NOT_USE_CACHE, info.mUseCache);

        // With the listener removed, the second playback adds no statistics and sends no
        // MSG_PLAY_STATICS message in their place.
        player.setOnPlayerStatisticsListener(null);
        messages.clear();
        player.playUrl(url);
        waitFor(MSG_PLAY_END);
        assertEquals(1, mStats.size());
        assertEquals(0, count(MSG_PLAY_STATICS));
    }

    @Test
    public void volumeAndNetworkSettingsReachTheEngine() throws Exception {
        YYPlayerProtocol player = newPlayer(new TextureView(context));
        player.playUrl(serve("/a.mp4", 1000));
        waitFor(MSG_PLAYING);
        player.setVolume(40);
        // A volume of 40 reaches the platform player as 0.4 on both channels.
        waitUntil(() -> mediaPlayer.getLeftVolume() == 0.4f && mediaPlayer.getRightVolume() == 0.4f);

        player.setNetworkCaching(3000);
        player.updateCacheMinInterval(7);
        player.updateConfigMultiDomain(Collections.singletonMap("cdn", Collections.singleton("a.example")));
        // The player keeps its engine session in mVodPlayer, and the three settings are checked on
        // that session's fields.
        Object session = ReflectionHelpers.getField(player, "mVodPlayer");
        assertEquals(3000, (int) ReflectionHelpers.getField(session, "mCacheTime"));
        assertEquals(7, (int) ReflectionHelpers.getField(session, "mCacheMinInterval"));
        assertEquals(Collections.singleton("a.example"),
                ReflectionHelpers.<java.util.Map<String, ?>>getField(session, "mMultiDomain").get("cdn"));
    }

    @Test
    public void releaseFreesTheEngineAndIgnoresLaterCallbacks() throws Exception {
        String url = serve("/a.mp4", 1000);
        YYPlayerProtocol player = newPlayer(new TextureView(context));
        // Removed from players so that teardown does not release it a second time.
        players.remove(player);
        player.playUrl(url);
        waitFor(MSG_PLAYING);
        ShadowMediaPlayer platform = mediaPlayer;
        // The player's thread names end with '-' and the uid; the wait below checks that none of
        // those threads is left.
        String uid = "-" + player.getPlayerUID();
        player.releasePlayer();
        waitUntil(() -> platform.getState() == ShadowMediaPlayer.State.END
                && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().endsWith(uid)));

        // A late engine message (what 5000, arg1 2, the URL) is fed straight into the released
        // player, and none may reach the listener.
        int seen = messages.size();
        ((IVodPlayer.Callback) player).handleMessage(Message.obtain(null, 5000, 2, 0, url));
        idle(200);
        assertEquals(seen, messages.size());
    }

    @Test
    public void allocatedSessionsPlayForTheirOwnCallback() throws Exception {
        // Sessions allocated with and without a config must both play for the callback set on
        // them.
        for (IVodPlayer session : new IVodPlayer[] {VodPlayer.alloc(), VodPlayer.alloc(new YYPlayerProtocol.PlayerConfig("app", "device", ""))}) {
            // The path includes the session uid, so each session gets its own URL.
            String url = serve("/" + session.getUid() + ".mp4", 1000);
            List<Integer> states = new CopyOnWriteArrayList<>();
            session.setCallback(new IVodPlayer.Callback() {
                @Override
                public void handleMessage(Message msg) {
                    // Only messages with what 5000 are state changes, with the state in arg1.
                    if (msg.what == 5000) {
                        states.add(msg.arg1);
                    }
                }

                @Override
                public boolean isSeeking() {
                    return false;
                }
            });
            session.setup(context, null);
            session.play(url);
            waitUntil(() -> states.contains(3));
            // The states must arrive in exactly this order, 7, 1, 2, 3, with no others.
            assertEquals(Arrays.asList(7, 1, 2, 3), states);
            session.release();
        }
    }

    @Test
    public void unreachableServersReportPlayError() throws Exception {
        int closedPort;
        // Binding port 0 and then closing the socket leaves a local port with nothing listening.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Three ways to fail: a refused connection, a host in the .invalid domain, which never
        // resolves, and a 404 from the live host.
        String[] urls = {"http://localhost:" + closedPort + "/a.mp4", "http://nothing.invalid/a.mp4", serve("/a.mp4", 10).replace("a.mp4", "missing.mp4")};
        for (String url : urls) {
            YYPlayerProtocol player = newPlayer(new TextureView(context));
            player.playUrl(url);
            // The error must carry the failing URL in param3.
            waitUntil(() -> last(MSG_PLAY_ERROR) != null && url.equals(last(MSG_PLAY_ERROR).param3));
            // Released and removed for each URL, so teardown does not release it again.
            player.releasePlayer();
            players.remove(player);
        }
    }
}
