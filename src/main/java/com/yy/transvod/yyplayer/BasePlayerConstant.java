/*
 * Holds the integer constants the player API shares. These are the handler message codes, the
 * display modes passed to setDisplayMode and the cache modes passed to setCacheMode. Every member
 * is a static final int initialised with a literal, so Java copies the value into the code that
 * uses it at compile time. Changing a number therefore takes effect in callers only after they are
 * recompiled.
 */
package com.yy.transvod.yyplayer;

public class BasePlayerConstant {
	
	/**
	 * Handler的消息定义
	 * Message codes run from 1 to 24 with no gaps. Hard decoder errors have two separate codes, 10
	 * and 17.
	 */
	public final static int MSG_PLAYING = 1;
	public final static int MSG_PLAY_STOPPED = 2;
	public final static int MSG_PLAY_TIME_CHANGED = 3;
	public final static int MSG_PLAY_PAUSED = 4;
	public final static int MSG_PLAY_BUFFERING = 5;
	public final static int MSG_PLAY_END = 6;
	public final static int MSG_PLAY_ERROR = 7;
	public final static int MSG_PLAY_PREPARING = 8;
	public final static int MSG_PLAY_RESUME = 9;
	public final static int MSG_PLAY_HARDDECODERERROR = 10;
	public final static int MSG_PLAY_VIDEO_SIZE = 11;
	public final static int MSG_PLAY_DATA = 12;
	public final static int MSG_PLAY_VIDEO_REAL_SIZE = 13;
	public final static int MSG_PLAY_STATICS = 14;
	public final static int MSG_PLAY_PLAYER_FIRST_VIDEO_FRAME = 15;
	public final static int MSG_PLAY_PLAYER_CACHE_REACH_INTERVAL = 16;
	public final static int MSG_PLAY_PLAYER_HARD_DECODER_ERROR = 17;
	public final static int MSG_PLAY_PLAYER_DOWNLOAD_SPEED = 18;
	public final static int MSG_PLAY_PLAYER_DOWNLOAD_COMPLETED = 19;
	public final static int MSG_PLAY_METADATAINFO = 20;
	public final static int MSG_PLAY_BUFFERING_CHANGED = 21;
	public final static int MSG_PLAY_TOTAL_TIME = 22;
	public static final int MSG_PLAY_PLAYER_CATON_TIMES = 23;
	public static final int MSG_PLAY_PLAYER_RESOLUTION = 24;

	/**
	 * Mode for displaying
	 * MOTION_WITH_TOUCH is 3, which equals MOTION | TOUCH (1 | 2).
	 */
	public static final int INTERACTIVE_MODE_MOTION = 1;
	public static final int INTERACTIVE_MODE_TOUCH = 2;
	/**
	 * The values work as bits, so a caller can test a mode with &. For example, (mode &
	 * INTERACTIVE_MODE_TOUCH) != 0 holds for both 2 and 3.
	 */
	public static final int INTERACTIVE_MODE_MOTION_WITH_TOUCH = 3;

	/**
	 * cache mode
	 * Values accepted by setCacheMode. 0 turns caching off.
	 */
	public static final int CACHE_NO_MODE = 0;
	public static final int CACHE_INTERAL_MODE = 1;
	public static final int CACHE_EXTERNAL_MODE = 2;
	public static final int CACHE_EXTERNAL_SDK_MODE = 3;
}
