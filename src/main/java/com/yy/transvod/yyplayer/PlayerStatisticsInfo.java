/*
 * Mutable counters for one playback: the first buffering time, how many buffering events occurred
 * and whether the cache was used. init zeroes all three, and increaseBufferCount only counts up,
 * so init must run before each new playback or the counts carry over.
 */
package com.yy.transvod.yyplayer;

public class PlayerStatisticsInfo {
	/**
	 * Values for mUseCache. setUseCache stores its argument without checking that it is one of
	 * these.
	 */
	public static final int NOT_USE_CACHE = 0; 
	public static final int USE_CACHE = 1; 
    private long mFirstBufTime;
    private int mBufferCount;
    private int mUseCache;

    
    public void init(){
        mFirstBufTime = 0;
        mBufferCount = 0;
        mUseCache = NOT_USE_CACHE;
    }
  
    
    public long getFirstBufTime() {
		return mFirstBufTime;
	}

	public void setFirstBufTime(long mFirstBufTime) {
		this.mFirstBufTime = mFirstBufTime;
	}

	public int getBufferCount() {
		return mBufferCount;
	}

	public void increaseBufferCount(){
		mBufferCount++;
	}

	public void setUseCache(int mUseCache) {
		this.mUseCache = mUseCache;
	}
	
	public int getUseCache() {
		return mUseCache;
	}
}
