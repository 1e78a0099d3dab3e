/*
 * Maps between per-clip timestamps and one timeline of clips that overlap during transitions;
 * durations and overlaps are multiplied by 1,000,000, so they are taken in seconds and the results
 * are in microseconds.
 */
package com.zalsaza.svplayer;

import com.zalsaza.api.common.TransitionClip;
import com.zalsaza.player.TransitionPts;

import java.util.List;

public class TransitionTimeUtils {
	/**
	 * Adds each earlier clip's duration minus its own overlap, then pts minus the target clip's
	 * overlap: durations 10, 8, 6, overlaps 0, 2, 1, index 2 and pts 3,000,000 give 16,000,000 +
	 * 3,000,000 − 1,000,000 = 18,000,000.
	 */
	public static long ptsToUnityPts(long pts, List<TransitionClip> list, int index) {
		long unityPts = 0;

		if (list == null)
			return pts;
		for (int i = 0; i < index; i++) {
			unityPts = (long) ((long) (unityPts + list.get(i).duration * 1000 * 1000) - list.get(i).overlap * 1000 * 1000);
		}
		unityPts += pts;
		unityPts -= list.get(index).overlap * 1000 * 1000;

		return unityPts;
	}

	/**
	 * Walks clip starts until passing unityPts and steps back if it overshot. Inside a clip's
	 * overlap both clips are reported: durations 10, 8 with overlaps 0, 2 and unityPts 9,000,000
	 * give clip 0 at 9,000,000 and nextPts 1,000,000; outside an overlap, nextPts is -1.
	 */
	public static TransitionPts unityPtsToPts(long unityPts, List<TransitionClip> list) {
		TransitionPts transitionPoint;

		long tt = 0;
		int index = 0;

		if (list == null || list.size() == 0)
			return null;

		for (index = 0; index + 1 < list.size(); index++) {
			if (tt >= unityPts)
				break;

			tt += list.get(index).duration * 1000 * 1000;
			tt -= list.get(index + 1).overlap * 1000 * 1000;
		}

		if (index > 0 && tt > unityPts) {
			tt -= list.get(index - 1).duration * 1000 * 1000;
			tt += list.get(index).overlap * 1000 * 1000;
			index--;
		}

		long pts = unityPts - tt;
		transitionPoint = new TransitionPts();
		if (pts < list.get(index).overlap * 1000 * 1000) {
			transitionPoint.videoIndex = index - 1;
			transitionPoint.currentPts = (long) (list.get(transitionPoint.videoIndex).duration * 1000 * 1000
					- list.get(index).overlap * 1000 * 1000) + pts;

			transitionPoint.nextPts = pts;
		} else {
			transitionPoint.videoIndex = index;
			transitionPoint.currentPts = pts;
			transitionPoint.nextPts = -1;
		}
		return transitionPoint;
	}

	/**
	 * Sums each duration minus that clip's own overlap; null gives 0.
	 */
	public static long getTotalDuration(List<TransitionClip> list) {
		long totalDuration = 0;

		if (list == null) {
			return 0;
		}

		for (int i = 0; i < list.size(); i++) {
			totalDuration += list.get(i).duration * 1000 * 1000;
			totalDuration -= list.get(i).overlap * 1000 * 1000;
		}

		return totalDuration;
	}
}
