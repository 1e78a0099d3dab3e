/*
 * Checks StandaloneMediaClock, which gives media time in microseconds from a start point and runs
 * with wall time scaled by its speed. The bounds are measured against System.nanoTime taken just
 * before startAt. SLACK_US allows 20 ms of scheduling delay.
 */
package com.zalsaza.svplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StandaloneMediaClockTest {
    private static final long SLACK_US = 20000;

    @Test
    public void startsAtAMediaTimeAndRunsOn() throws Exception {
        StandaloneMediaClock clock = new StandaloneMediaClock();
        long before = System.nanoTime();
        clock.startAt(5000000);
        assertTrue(clock.getCurrentTime() >= 5000000);
        Thread.sleep(50);
        long now = clock.getCurrentTime();
        long realUs = (System.nanoTime() - before) / 1000;
        // After sleeping 50 ms the clock must read at least 5,050,000, and at most the start plus
        // the real elapsed time plus the slack.
        assertTrue(now >= 5000000 + 50000);
        assertTrue(now <= 5000000 + realUs + SLACK_US);
        // a timestamp ahead of the clock is still to come
        assertTrue(clock.getOffsetFrom(now + 1000000) > 0);
        assertTrue(clock.getOffsetFrom(now - 1000000) < 0);
    }

    @Test
    public void runsFasterAtAHigherSpeed() throws Exception {
        StandaloneMediaClock clock = new StandaloneMediaClock();
        clock.setSpeed(2.0);
        long before = System.nanoTime();
        clock.startAt(0);
        Thread.sleep(50);
        long now = clock.getCurrentTime();
        long realUs = (System.nanoTime() - before) / 1000;
        // At speed 2, 50 ms of sleep gives at least 100,000 minus 20,000, which is 80,000
        // microseconds.
        assertTrue(now >= 2 * 50000 - SLACK_US);
        assertTrue(now <= 2 * realUs + SLACK_US);

        // a new speed goes on from the current time
        clock.startAt(5000000);
        clock.setSpeed(1.0);
        // The delta allows 1 s, so this only checks that the speed change kept the time near
        // 5,000,000 rather than making it jump.
        assertEquals(5000000, clock.getCurrentTime(), 1000000);
    }

    @Test
    public void startAtIncraseOnlyMovesForward() {
        StandaloneMediaClock clock = new StandaloneMediaClock();
        clock.startAt(10000000);
        // 2,000,000 is behind the clock, so it is ignored; 30,000,000 is ahead, so it is taken.
        clock.startAtIncrase(2000000);
        assertEquals(10000000, clock.getCurrentTime(), 1000000);
        clock.startAtIncrase(30000000);
        assertEquals(30000000, clock.getCurrentTime(), 1000000);
    }
}
