/*
 * Contract for a clock that playback starts at a media time and that frame timestamps are compared
 * against, all in microseconds.
 */
package com.zalsaza.svplayer;

/**
 * A media clock in microseconds.
 */
public interface IMediaClock {
    void startAt(long mediaTime);

    /**
     * Positive while timestampUs is still ahead of the clock.
     */
    long getOffsetFrom(long timestampUs);

    /**
     * Like startAt, but only forward.
     */
    void startAtIncrase(long presentationTimeUs);
}
