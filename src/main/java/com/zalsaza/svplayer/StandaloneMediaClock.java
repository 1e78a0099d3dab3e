/*
 * Keeps a media clock from System.nanoTime in microseconds scaled by a playback speed, storing a
 * start point so that current time is scaled time minus start.
 */
package com.zalsaza.svplayer;

class StandaloneMediaClock implements IMediaClock{
    private long mStartTime;
    private long mMediaTime;
    private double mSpeed = 1;

    StandaloneMediaClock() {
        start();
    }
    /**
     * Restarts at media time 0.
     */
    public void start() {
        startAt(0);
    }
    @Override
    public void startAt(long mediaTime) {
        mMediaTime = mediaTime;
        // mStartTime is in speed-scaled units. setSpeed moves it to the new speed.
        mStartTime = microTime() - mediaTime;
    }
    public long getCurrentTime() {
        return microTime() - mStartTime;
    }

    @Override
    public long getOffsetFrom(long timestampUs) {
        // Positive results mean the timestamp is still ahead of the clock.
        return timestampUs - getCurrentTime();
    }

    public double getSpeed() {
        return mSpeed;
    }
    public void setSpeed(double speed) {
        // Keeps media time continuous across a speed change: at 5,000,000 µs, switching to speed 2
        // resets the start so the clock still reads 5,000,000 and then runs twice as fast.
        long currentTime = getCurrentTime();
        mSpeed = speed;
        mStartTime = microTime() - currentTime;
    }

    private long microTime() {
        return (long)(System.nanoTime() / 1000L * mSpeed);
    }

    @Override
    public void startAtIncrase(long presentationTimeUs) {
        if (presentationTimeUs > mMediaTime) {
            startAt(presentationTimeUs);
        }
    }
}
