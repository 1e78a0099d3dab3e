/*
 * Fixed snapshot of a PlayerStatisticsInfo. The constructor reads the three values once, so later
 * changes to the source are not seen, and a null argument throws NullPointerException.
 */
package com.yy.transvod.yyplayer;

public class PlayerStatisticsInfoWrapper {
    public final long mFirstBufTime;
    public final int mBufferCount;
    public final int mUseCache;
    
    public PlayerStatisticsInfoWrapper(PlayerStatisticsInfo playerInfo){
        mFirstBufTime = playerInfo.getFirstBufTime();
        mBufferCount = playerInfo.getBufferCount();
        mUseCache = playerInfo.getUseCache();
    }
         
}
