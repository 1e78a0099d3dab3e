/*
 * Runs one whole playback under Robolectric. A JDK HttpServer serves a fixed body, and
 * ShadowMediaPlayer supplies the media info. The test thread moves the main looper forward until
 * the listener sees MSG_PLAY_END or the rounds run out. It then prints the cache state for the URL
 * and releases the player before it stops the server.
 */
package com.yy.transvod;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.TextureView;

import com.sun.net.httpserver.HttpServer;
import com.yy.transvod.yyplayer.BasePlayerConstant;
import com.yy.transvod.yyplayer.CacheManagerWrapper;
import com.yy.transvod.yyplayer.MsgParamsEventArgs;
import com.yy.transvod.yyplayer.OnMessageListenerWrapper;
import com.yy.transvod.yyplayer.YYPlayerProtocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

/**
 * The example: a host serves a small file on 127.0.0.1, and a player on a TextureView plays it
 * through the media cache, printing every message it gets until the end.
 * Run it with: mvn -q test -Dtest=PlayerExample
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {
    /**
     * Written by the listener and read by the polling loop, which stops early once the flag is
     * true.
     */
    private volatile boolean mEnded = false;

    @Test
    public void playOverHttp() throws Exception {
        // Only the byte count matters here, since what the player reports comes from the media
        // info set below.
        final byte[] media = new byte[256 * 1024];
        // Port 0 lets the system pick a free port, which is read back through getAddress to build
        // the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/clip.mp4", exchange -> {
            exchange.sendResponseHeaders(200, media.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(media);
            }
        });
        server.start();

        // What the platform player finds in the media: 3 s, first frame shown at 100 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // Duration of 3000 ms, with no preparation delay.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3000, 0);
            info.scheduleInfoAtOffset(100, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
            return info;
        });

        Context context = RuntimeEnvironment.getApplication();
        YYPlayerProtocol player = YYPlayerProtocol.Factory.createYYPlayer(context, null, new TextureView(context));
        OnMessageListenerWrapper listener = new OnMessageListenerWrapper() {
            @Override
            public void handleMsg(MsgParamsEventArgs args) {
                System.out.println("message " + args.type + " (" + args.param1 + ", " + args.param2 + ")"
                        + (args.paramObj != null ? " " + args.paramObj : ""));
                if (args.type == BasePlayerConstant.MSG_PLAY_END) {
                    mEnded = true;
                }
            }
        };
        player.setOnMessageWrapperListener(listener);

        String url = "http://localhost:" + server.getAddress().getPort() + "/clip.mp4";
        player.playUrl(url);
        // At most 600 rounds of 100 ms of main-looper time, 60 s in all, each followed by 10 ms of
        // real sleep so the server and the other threads can make progress.
        for (int i = 0; i < 600 && !mEnded; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }

        System.out.println("isCacheComplete " + player.isCacheComplete(url));
        System.out.println("cache file " + CacheManagerWrapper.getCacheFileByURL(context, url));
        // Torn down in reverse order of setup: the player first, then the server.
        player.releasePlayer();
        server.stop(0);
    }
}
