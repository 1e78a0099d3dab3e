/*
 * Plain mutable holder whose public fields have no checks on sign or range.
 */
package com.zalsaza.api.common;

/**
 * One clip of a transition timeline, in seconds: its duration and its overlap with the clip
 * before it.
 */
public class TransitionClip {
    public float duration;
    public float overlap;
}
