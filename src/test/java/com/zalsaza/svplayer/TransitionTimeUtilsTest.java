/*
 * Checks the mapping between a clip's own pts and the pts of a joined timeline of TransitionClips,
 * where durations and overlaps are in seconds and pts are in microseconds. Each clip's overlap is
 * shared with the clip before it. Clip i therefore starts at the sum of the earlier durations less
 * the overlaps of clips 1 to i.
 */
package com.zalsaza.svplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zalsaza.api.common.TransitionClip;
import com.zalsaza.player.TransitionPts;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TransitionTimeUtilsTest {
    private static List<TransitionClip> clips(float[] durations, float[] overlaps) {
        List<TransitionClip> list = new ArrayList<TransitionClip>();
        for (int i = 0; i < durations.length; i++) {
            TransitionClip clip = new TransitionClip();
            clip.duration = durations[i];
            clip.overlap = overlaps[i];
            list.add(clip);
        }
        return list;
    }

    @Test
    public void ptsToUnityPtsAddsTheClipsBeforeLessTheirOverlaps() {
        List<TransitionClip> list = clips(new float[] {5, 4, 6}, new float[] {0, 1, 2});
        // Clip 2 starts at 5 + 4 - 1 - 2 = 6 s, so 1 s into it is 7 s on the timeline. Clip 0
        // starts at 0, and a null list leaves the pts unchanged.
        assertEquals(7000000, TransitionTimeUtils.ptsToUnityPts(1000000, list, 2));
        assertEquals(1000000, TransitionTimeUtils.ptsToUnityPts(1000000, list, 0));
        assertEquals(1234, TransitionTimeUtils.ptsToUnityPts(1234, null, 1));
    }

    @Test
    public void unityPtsToPtsInsideAnOverlapReportsBothClips() {
        // Clip 1 starts at 5 - 1 = 4 s, so 4.5 s lies in both clips: 4.5 s into clip 0 and 0.5 s
        // into clip 1.
        TransitionPts pts = TransitionTimeUtils.unityPtsToPts(4500000, clips(new float[] {5, 4}, new float[] {0, 1}));
        assertEquals(0, pts.videoIndex);
        assertEquals(4500000, pts.currentPts);
        assertEquals(500000, pts.nextPts);
    }

    @Test
    public void unityPtsToPtsInsideAClip() {
        List<TransitionClip> list = clips(new float[] {5, 4, 6}, new float[] {0, 1, 2});
        // Clip 1 runs from 4 s to 8 s and clip 2 starts at 6 s. So 5 s, the end of clip 0, lies
        // only in clip 1, 1 s in, and nextPts is -1 because no second clip covers it.
        TransitionPts second = TransitionTimeUtils.unityPtsToPts(5000000, list);
        assertEquals(1, second.videoIndex);
        assertEquals(1000000, second.currentPts);
        assertEquals(-1, second.nextPts);

        // the walk passes unityPts and steps back to the first clip
        TransitionPts first = TransitionTimeUtils.unityPtsToPts(2000000, list);
        assertEquals(0, first.videoIndex);
        assertEquals(2000000, first.currentPts);
        assertEquals(-1, first.nextPts);
    }

    @Test
    public void unityPtsToPtsWithoutClipsIsNull() {
        assertNull(TransitionTimeUtils.unityPtsToPts(1000, null));
        assertNull(TransitionTimeUtils.unityPtsToPts(1000, Collections.<TransitionClip>emptyList()));
    }

    @Test
    public void totalDurationIsDurationsLessOverlaps() {
        assertEquals(8000000, TransitionTimeUtils.getTotalDuration(clips(new float[] {5, 4}, new float[] {0, 1})));
        // 3600 s is 3,600,000,000 microseconds, above Integer.MAX_VALUE, so the total must be
        // computed without int overflow.
        assertEquals(3600000000L, TransitionTimeUtils.getTotalDuration(clips(new float[] {1800, 1800}, new float[] {0, 0})));
        assertEquals(0, TransitionTimeUtils.getTotalDuration(null));
        assertEquals(0, TransitionTimeUtils.getTotalDuration(Collections.<TransitionClip>emptyList()));
    }
}
