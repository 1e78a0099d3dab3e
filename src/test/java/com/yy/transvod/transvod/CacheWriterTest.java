/*
 * Drives CacheWriter directly through handleMessage, with no player. Message what 1 opens the
 * cache file for URL, and what 2 carries a Bundle with the write offset under "pos" and the bytes
 * under "data". A file counts as complete when CacheManagerWrapper returns a path for URL, and the
 * callback must then receive message 5101 carrying the URL. Each test starts from its own
 * temporary cache folder.
 */
package com.yy.transvod.transvod;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.yy.transvod.api.IVodPlayer;
import com.yy.transvod.yyplayer.CacheManagerWrapper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class CacheWriterTest {
    private static final String URL = "http://h/v/clip.mp4?t=1";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;
    private final List<Object> completed = new CopyOnWriteArrayList<>();
    private final IVodPlayer.Callback callback = new IVodPlayer.Callback() {
        @Override
        public void handleMessage(Message msg) {
            // Any message other than 5101 fails this assertion; each message's obj is recorded, so
            // completed lists one URL per finished file.
            assertEquals(5101, msg.what);
            completed.add(msg.obj);
        }

        @Override
        public boolean isSeeking() {
            return false;
        }
    };
    private final byte[] media = new byte[200];

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        CacheManagerWrapper.setCacheDir(tmp.newFolder().getPath());
        // Byte i holds i (0 to 199), so a chunk written at a wrong offset changes the file and
        // fails the byte comparison.
        for (int i = 0; i < media.length; i++) {
            media[i] = (byte) i;
        }
    }

    private CacheWriter open(long size) {
        CacheWriter writer = new CacheWriter(new CacheManager(context), context);
        writer.setVodPlayerCallback(new WeakReference<>(callback));
        writer.setCacheSizeInByte(size);
        writer.handleMessage(Message.obtain(null, 1, URL));
        return writer;
    }

    /**
     * Sends source[start, end) at offset start; end is exclusive, so write(w, 100, 200, media)
     * sends 100 bytes at offset 100.
     */
    private void write(CacheWriter writer, int start, int end, byte[] source) {
        Message msg = Message.obtain(null, 2);
        Bundle bundle = new Bundle();
        bundle.putLong("pos", start);
        bundle.putByteArray("data", Arrays.copyOfRange(source, start, end));
        msg.setData(bundle);
        writer.handleMessage(msg);
    }

    private boolean complete() {
        return CacheManagerWrapper.getCacheFileByURL(context, URL) != null;
    }

    @Test
    public void zonesOutOfOrderTouchingOrOverlappingComplete() throws Exception {
        // Three ways to cover 0 to 200: touching zones in reverse order, overlapping zones, and
        // three zones where only the last closes the gap from 40 to 150. The check before each
        // write asserts that nothing completes early.
        int[][][] cases = {
            {{100, 200}, {0, 100}},
            {{0, 120}, {50, 200}},
            {{150, 200}, {0, 40}, {30, 150}},
        };
        for (int[][] zones : cases) {
            // Removes the previous case's finished file, so each case starts incomplete.
            CacheManager.deleteCache(context);
            CacheWriter writer = open(media.length);
            for (int i = 0; i < zones.length; i++) {
                assertFalse(complete());
                write(writer, zones[i][0], zones[i][1], media);
            }
            assertTrue(complete());
            writer.quit();
        }
        // Expects exactly one completion per case, in order.
        assertEquals(Arrays.<Object>asList(URL, URL, URL), completed);
        assertArrayEquals(media, Files.readAllBytes(new File(CacheManager.getCacheFilePathByURL(URL)).toPath()));
    }

    @Test
    public void aGapKeepsTheFileIncomplete() {
        CacheWriter writer = open(media.length);
        write(writer, 0, 100, media);
        // Bytes 100 to 149 are never written, so the writer must neither finish the file nor call
        // back.
        write(writer, 150, 200, media);
        assertFalse(complete());
        assertTrue(completed.isEmpty());
    }

    @Test
    public void chunksThatAreNotWrittenDoNotComplete() throws Exception {
        // the disk is full
        File file = new File(CacheManager.getCacheFilePathByURL(URL));
        file.getParentFile().mkdirs();
        // On Linux, writes to /dev/full fail with a no-space error, so the writer's write fails as
        // if the disk were full; the symbolic link needs a POSIX file system.
        Files.createSymbolicLink(file.toPath(), Paths.get("/dev/full"));
        write(open(media.length), 0, 200, media);
        assertTrue(completed.isEmpty());

        // the cache file cannot be made
        CacheManagerWrapper.setCacheDir(tmp.newFile().getPath());
        write(open(media.length), 0, 200, media);
        assertTrue(completed.isEmpty());
    }

    @Test
    public void aZeroSizeNeverCompletesAndLateChunksAreNotWritten() throws Exception {
        // With a size of 0 the writer never completes, even after 200 bytes arrive.
        CacheWriter empty = open(0);
        write(empty, 0, 200, media);
        assertFalse(complete());

        CacheWriter writer = open(media.length);
        write(writer, 0, 200, media);
        // Zeros sent after completion must not reach the file, which must still hold media.
        write(writer, 0, 100, new byte[200]);
        writer.quit();
        assertTrue(complete());
        assertArrayEquals(media, Files.readAllBytes(new File(CacheManager.getCacheFilePathByURL(URL)).toPath()));
    }
}
