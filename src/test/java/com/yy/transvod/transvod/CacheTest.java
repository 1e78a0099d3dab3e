/*
 * Tests of the player's disk cache under Robolectric. Each test serves media from the local HTTP
 * server and plays it through YYPlayerProtocol. It then checks the cache folder, the
 * SharedPreferences index of finished files and the messages the listener received. Robolectric's
 * ShadowMediaPlayer and ShadowMediaExtractor decide what each opened source reports, which is how
 * failOnce and the codec test inject errors and track formats. Several tests clear the recorded
 * messages between two plays, so the waits and counts that follow see only the second play.
 */
package com.yy.transvod.transvod;

import static com.yy.transvod.yyplayer.BasePlayerConstant.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.view.TextureView;

import com.yy.transvod.PlayerTestBase;
import com.yy.transvod.api.VodConfig;
import com.yy.transvod.yyplayer.CacheManagerWrapper;
import com.yy.transvod.yyplayer.PlayerStatisticsInfo;
import com.yy.transvod.yyplayer.YYPlayerProtocol;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

public class CacheTest extends PlayerTestBase {
    /**
     * The index is the preference file named by VodConfig's cache map. The tests read it as a map
     * from cache file name to a flag: for example, "a.mp4" maps to true once that file is whole,
     * and a missing key reads as false.
     */
    private SharedPreferences index() {
        return context.getSharedPreferences(VodConfig.getInstance().getCacheMap(), Context.MODE_PRIVATE);
    }

    /**
     * The next MediaPlayer that opens the source held in fail reports error (what, extra) at
     * 200 ms; other players, such as an earlier player's late retry, play on.
     */
    private void failOnce(AtomicReference<DataSource> fail, int what, int extra) {
        // The provider applies to every MediaPlayer opened after this call, so it stays in force
        // for the rest of the test, including players opened by retries.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = media(3000);
            DataSource target = fail.get();
            // fail holds null until a test sets a target, and source.equals(null) is false, so
            // nothing fails before then. compareAndSet clears the target as it fires, so only the
            // first open of that source fails and a later open of the same file plays.
            if (source.equals(target) && fail.compareAndSet(target, null)) {
                info.scheduleErrorAtOffset(200, what, extra);
            }
            return info;
        });
    }

    /**
     * On the first play the file is fetched, written to the cache and flagged in the index, and
     * the cached bytes must match what the server sent. The second play of the same URL must not
     * touch the network (requests stays at 1) and sends no download-complete message. It still
     * reports one first frame and one metadata message, and the statistics mark the play as served
     * from the cache.
     */
    @Test
    public void aPlayedUrlIsDownloadedOnceAndThenPlaysFromTheCache() throws Exception {
        String url = serve("/a.mp4", 300000);
        YYPlayerProtocol player = newPlayer(new TextureView(context));
        player.playUrl(url);
        waitFor(MSG_PLAY_PLAYER_DOWNLOAD_COMPLETED);
        waitFor(MSG_PLAY_END);
        assertTrue(player.isCacheComplete(url));
        assertTrue(index().getBoolean("a.mp4", false));
        // The cache file name is the URL's last path segment, so "/a.mp4" is stored as "a.mp4",
        // the same key the index uses.
        String file = CacheManagerWrapper.getCacheFileByURL(context, url);
        assertArrayEquals(files.get("/a.mp4"), Files.readAllBytes(new File(file).toPath()));

        // Clearing here makes the counts below cover only the second play.
        messages.clear();
        player.playUrl(url);
        waitFor(MSG_PLAY_END);
        assertEquals(1, requests.get());
        assertEquals(0, count(MSG_PLAY_PLAYER_DOWNLOAD_COMPLETED));
        assertEquals(1, count(MSG_PLAY_PLAYER_FIRST_VIDEO_FRAME));
        assertEquals(1, count(MSG_PLAY_METADATAINFO));
        assertEquals(PlayerStatisticsInfo.USE_CACHE, player.getPlayerStatisticsInfoWrapper().mUseCache);
    }

    /**
     * setCacheDir moves new cache files into dir, where the file for "/a.mp4" is named a.mp4.
     * deleteCache must then empty that folder, clear every index entry and make the URL count as
     * not cached.
     */
    @Test
    public void cacheDirIsSetAndDeleted() throws Exception {
        File dir = tmp.newFolder("other");
        CacheManagerWrapper.setCacheDir(dir.getPath());
        String url = serve("/a.mp4", 1000);
        YYPlayerProtocol player = newPlayer(new TextureView(context));
        player.playUrl(url);
        waitFor(MSG_PLAY_PLAYER_DOWNLOAD_COMPLETED);
        assertEquals(new File(dir, "a.mp4").getPath(), CacheManagerWrapper.getCacheFileByURL(context, url));

        CacheManagerWrapper.deleteCache(context);
        assertEquals(0, dir.list().length);
        assertTrue(index().getAll().isEmpty());
        assertFalse(player.isCacheComplete(url));
    }

    @Test
    public void aStoppedDownloadLeavesNoPartialFile() throws Exception {
        String url = serve("/a.mp4", 1000000);
        File file = new File(CacheManager.getCacheFilePathByURL(url));
        YYPlayerProtocol player = newPlayer(new TextureView(context));
        player.prepareToPlayUrl(url);
        player.pausePrepareData(true);
        // Waiting until the partial file exists before stopping means the later wait proves that
        // stopPlay removed it, not that it was never made; the unfinished file must also never
        // count as complete.
        waitUntil(file::exists);
        player.stopPlay();
        waitUntil(() -> !file.exists());
        assertFalse(player.isCacheComplete(url));
    }

    /**
     * A file one byte over MAX_CACHE_LENGTH must bypass the cache. The player hands the URL itself
     * to MediaPlayer, reports the announced length as param1 of the video-size message and creates
     * no cache file.
     */
    @Test
    public void mediaLargerThanTheCacheIsStreamed() throws Exception {
        long size = CacheManager.MAX_CACHE_LENGTH + 1;
        server.createContext("/huge.mp4", exchange -> {
            // With a positive length, HttpServer sets Content-Length to size, and closing without
            // a body means the full length is announced but never sent.
            exchange.sendResponseHeaders(200, size);
            exchange.close();
        });
        String url = "http://localhost:" + server.getAddress().getPort() + "/huge.mp4";
        YYPlayerProtocol player = newPlayer(new TextureView(context));
        player.playUrl(url);
        waitFor(MSG_PLAYING);
        assertEquals(size, last(MSG_PLAY_VIDEO_SIZE).param1);
        assertEquals(DataSource.toDataSource(url), mediaPlayer.getDataSource());
        assertFalse(new File(CacheManager.getCacheFilePathByURL(url)).exists());
    }

    /**
     * Two ready-made complete files, each 3/5 of MAX_CACHE_TOTAL, together fill 6/5 of the limit.
     * A new 1000-byte download must evict by age only until it fits, so one file goes and the
     * other stays.
     */
    @Test
    public void aNewFileMakesRoomByDeletingTheOldestCompleteFiles() throws Exception {
        File dir = new File(VodConfig.getInstance().getCacheDir());
        long now = System.currentTimeMillis();
        for (String name : new String[] {"old.mp4", "newer.mp4"}) {
            File old = new File(dir, name);
            // setLength grows the new file to the wanted size without the test writing any data.
            try (RandomAccessFile sparse = new RandomAccessFile(old, "rw")) {
                sparse.setLength(CacheManager.MAX_CACHE_TOTAL * 3 / 5);
            }
            // Each pass moves now back by 100 seconds before stamping, so old.mp4 gets now minus
            // 100 s and newer.mp4 gets now minus 200 s. Despite its name, newer.mp4 is the older
            // file, and the asserts expect exactly it to be deleted.
            old.setLastModified(now -= 100000);
            // commit writes synchronously, so both entries are stored before the player starts.
            index().edit().putBoolean(name, true).commit();
        }
        YYPlayerProtocol player = newPlayer(new TextureView(context));
        player.playUrl(serve("/a.mp4", 1000));
        waitFor(MSG_PLAY_PLAYER_DOWNLOAD_COMPLETED);
        assertFalse(new File(dir, "newer.mp4").exists());
        assertFalse(index().contains("newer.mp4"));
        assertTrue(new File(dir, "old.mp4").exists());
        assertTrue(index().getBoolean("old.mp4", false));
    }

    /**
     * failOnce is installed with no target, so the first play downloads and plays normally. The
     * second play opens the cache file, which fails once with an IO extra. The player must report
     * that error, download the file again and reach playing, which needs at least a second
     * request.
     */
    @Test
    public void anEngineErrorRemovesTheCacheAndPlaysAgain() throws Exception {
        AtomicReference<DataSource> fail = new AtomicReference<>();
        failOnce(fail, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        String url = serve("/a.mp4", 1000);
        YYPlayerProtocol player = newPlayer(new TextureView(context));
        player.playUrl(url);
        waitFor(MSG_PLAY_END);

        // The target is the cache file's path, not the URL, so only a play from the cache fails.
        fail.set(DataSource.toDataSource(CacheManager.getCacheFilePathByURL(url)));
        messages.clear();
        player.playUrl(url);
        waitFor(MSG_PLAY_ERROR);
        assertTrue(messages.stream().anyMatch(m -> m.type == MSG_PLAY_ERROR && m.param2 == MediaPlayer.MEDIA_ERROR_IO));
        waitFor(MSG_PLAY_PLAYER_DOWNLOAD_COMPLETED);
        waitFor(MSG_PLAYING);
        assertTrue(requests.get() >= 2);
    }

    /**
     * For each codec, a cache file whose only video track has that MIME type fails once as
     * unsupported, and the player must play again with changed settings. For video/avc both codec
     * types become 2 and hard H.265 stays enabled. For video/hevc the codec types stay 0 and hard
     * H.265 decoding is turned off.
     */
    @Test
    public void aDecoderErrorChangesTheCodecSettingsAndPlaysAgain() throws Exception {
        AtomicReference<DataSource> fail = new AtomicReference<>();
        failOnce(fail, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
        VodConfig config = VodConfig.getInstance();
        for (String mime : new String[] {"video/hevc", "video/avc"}) {
            // The settings are reset at the start of each pass, so the second codec is not judged
            // against what the first pass changed.
            config.setCodecType(true, 0);
            config.setCodecType(false, 0);
            config.setHardH265DecodeEnable(true);
            // substring(6) drops "video/", so the URLs end in /hevc.mp4 and /avc.mp4 and each pass
            // gets its own cache file.
            String url = serve("/" + mime.substring(6) + ".mp4", 1000);
            DataSource file = DataSource.toDataSource(CacheManager.getCacheFilePathByURL(url));
            ShadowMediaExtractor.addTrack(file, MediaFormat.createVideoFormat(mime, 320, 240), new byte[0]);
            fail.set(file);
            messages.clear();
            YYPlayerProtocol player = newPlayer(new TextureView(context));
            player.playUrl(url);
            waitFor(MSG_PLAY_PLAYER_HARD_DECODER_ERROR);
            // This needs a MSG_PLAYING after the first decoder error. Before the replay,
            // lastIndexOf gives -1 or an earlier index, which is never greater than the error's
            // index.
            waitUntil(() -> types().lastIndexOf(MSG_PLAYING) > types().indexOf(MSG_PLAY_PLAYER_HARD_DECODER_ERROR));
            boolean avc = mime.equals("video/avc");
            assertEquals(avc ? 2 : 0, config.getCodecType(true));
            assertEquals(avc ? 2 : 0, config.getCodecType(false));
            assertEquals(avc, config.isHardH265DecodeEnable());
        }
    }

    /**
     * One buffer underrun is scheduled at 500 ms, lasting 200 ms, so the stall-count message must
     * carry 1. The last download-speed message must carry the full 200000-byte size in param2 and
     * a positive value in param1.
     */
    @Test
    public void downloadSpeedAndStallsReachTheListener() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = media(3000);
            info.scheduleBufferUnderrunAtOffset(500, 200);
            return info;
        });
        YYPlayerProtocol player = newPlayer(new TextureView(context));
        player.playUrl(serve("/a.mp4", 200000));
        assertEquals(1, waitFor(MSG_PLAY_PLAYER_CATON_TIMES).paramObj);
        assertEquals(200000, last(MSG_PLAY_PLAYER_DOWNLOAD_SPEED).param2);
        assertTrue(last(MSG_PLAY_PLAYER_DOWNLOAD_SPEED).param1 > 0);
    }
}
