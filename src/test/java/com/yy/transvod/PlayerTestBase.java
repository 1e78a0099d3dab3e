/*
 * Base class for the player tests. Before every test it starts a loopback HttpServer that serves
 * the byte arrays in files, points the cache at a fresh temporary folder and sets default media of
 * 3000 ms. After every test it releases the players it made and stops the server. All players made
 * by newPlayer share one listener, which appends to messages. The wait helpers step the main
 * looper in 50 ms slices, so queued messages are delivered and background threads move on, and
 * tests read the results through count, last and types.
 */
package com.yy.transvod;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.Surface;

import com.sun.net.httpserver.HttpServer;
import com.yy.transvod.yyplayer.CacheManagerWrapper;
import com.yy.transvod.yyplayer.MsgParamsEventArgs;
import com.yy.transvod.yyplayer.OnMessageListenerWrapper;
import com.yy.transvod.yyplayer.YYPlayerProtocol;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * A host for player tests: files served on 127.0.0.1, a cache dir of the test's own, players
 * whose listener records every message, and a clock that the tests move on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerTestBase.TestMediaPlayer.class)
public abstract class PlayerTestBase {
    /**
     * The platform player, plus what ShadowMediaPlayer does not keep: the surface it is given.
     */
    @Implements(MediaPlayer.class)
    public static class TestMediaPlayer extends ShadowMediaPlayer {
        /**
         * Static and volatile because the shadow sets it on the thread that configures the player
         * while the tests read it; tests set it to null to catch the next surface handed in.
         */
        public static volatile Surface surface;

        /**
         * Records each surface handed in, null included, which is how a cleared surface shows up.
         */
        @Implementation
        protected void _setVideoSurface(Surface s) {
            surface = s;
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected Context context;
    protected HttpServer server;
    /**
     * Keyed by request path, such as /a.mp4; a path missing from the map gets a 404.
     */
    protected final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Counts every request, whether it is answered or not.
     */
    protected final AtomicInteger requests = new AtomicInteger();
    /**
     * Copy-on-write because the listener appends while the tests iterate and stream over the list.
     */
    protected final List<MsgParamsEventArgs> messages = new CopyOnWriteArrayList<>();
    protected final OnMessageListenerWrapper listener = messages::add;
    protected final List<YYPlayerProtocol> players = new ArrayList<>();
    /**
     * Shadow of the most recently created platform player, set by the create listener; with
     * several players it points at the last one.
     */
    protected volatile ShadowMediaPlayer mediaPlayer;

    @Before
    public void setUpHost() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // A length of -1 tells HttpServer there is no body, which the 404 answer relies on.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        // Each test gets its own empty cache dir, so no file cached by an earlier test changes
        // what is downloaded.
        CacheManagerWrapper.setCacheDir(tmp.newFolder("cache").getPath());
        ShadowMediaPlayer.setMediaInfoProvider(source -> media(3000));
        // Records the shadow of every platform player created during the test.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mediaPlayer = shadow);
    }

    @After
    public void tearDownHost() {
        // A player that a test releases itself must first be removed from this list, as some tests
        // do.
        for (YYPlayerProtocol player : players) {
            player.releasePlayer();
        }
        server.stop(0);
    }

    /** Media of the given length whose first frame shows at 100 ms. */
    protected static ShadowMediaPlayer.MediaInfo media(int durationMs) {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(durationMs, 0);
        info.scheduleInfoAtOffset(100, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        return info;
    }

    protected String serve(String path, int size) {
        byte[] body = new byte[size];
        // Seeded with the size, so the same size always yields the same bytes on every run.
        new Random(size).nextBytes(body);
        files.put(path, body);
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    protected YYPlayerProtocol newPlayer(Object view) {
        YYPlayerProtocol player = YYPlayerProtocol.Factory.createYYPlayer(context, null, view);
        player.setOnMessageWrapperListener(listener);
        players.add(player);
        return player;
    }

    /** Moves the clock on by ms, delivering what arrives meanwhile. */
    protected static void idle(int ms) throws InterruptedException {
        // Steps in 50 ms slices and rounds up: idle(120) runs slices at 0, 50 and 100, which is
        // 150 ms of looper time, with 5 ms of real sleep after each slice.
        for (int i = 0; i < ms; i += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
    }

    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 400 rounds of idle(50), 20 s of looper time; the final assert fails the test if
        // the condition still does not hold.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            idle(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    protected MsgParamsEventArgs waitFor(int type) throws InterruptedException {
        // Returns the latest message of the type, not the first.
        waitUntil(() -> count(type) > 0);
        return last(type);
    }

    protected int count(int type) {
        return (int) messages.stream().filter(m -> m.type == type).count();
    }

    protected MsgParamsEventArgs last(int type) {
        // Stays null when no message of the type has arrived.
        MsgParamsEventArgs found = null;
        for (MsgParamsEventArgs m : messages) {
            if (m.type == type) {
                found = m;
            }
        }
        return found;
    }

    protected List<Integer> types() {
        List<Integer> types = new ArrayList<>();
        for (MsgParamsEventArgs m : messages) {
            types.add(m.type);
        }
        return types;
    }
}
