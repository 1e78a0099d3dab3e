/*
 * Plain mutable result holder with public fields and no logic of its own.
 */
package com.zalsaza.player;

/**
 * Where a timeline pts falls: the clip, its pts in that clip, and the next clip's pts inside an
 * overlap (-1 outside one).
 */
public class TransitionPts {
    public int videoIndex;
    public long currentPts;
    public long nextPts;
}
