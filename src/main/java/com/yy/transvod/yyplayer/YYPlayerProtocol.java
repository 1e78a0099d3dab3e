package com.yy.transvod.yyplayer;

import android.content.Context;
import android.os.Bundle;

import com.yy.transvod.api.IVideoRender;
import com.yy.transvod.api.VodPlayer;

import java.util.Map;
import java.util.Set;

/**
 * 播放器协议，sdk内部只负责实现该协议的代码
 */

public interface YYPlayerProtocol {
    /**
     * Identification handed to VodPlayer when it is created.
     */
    public class PlayerConfig {
        /**
         * gslb的appid
         */
        public String mGslbAppId;
        /**
         * 设备Id
         */
        public String mDeviceId;
        /**
         * 运营商标识
         */
        public String mLocalize;
        /**
         * Declared as Object, so no type check happens here. The three-argument constructor leaves
         * it null.
         */
        public Object mExecutor;

        public PlayerConfig(String appId, String deviceId, String localize) {
            this.mGslbAppId = appId;
            this.mDeviceId = deviceId;
            this.mLocalize = localize;
            this.mExecutor = null;
        }

        public PlayerConfig(String appId, String deviceId, Object executor, String localize) {
            this.mGslbAppId = appId;
            this.mDeviceId = deviceId;
            this.mExecutor = executor;
            this.mLocalize = localize;
        }

        public PlayerConfig() {
            // Defaults for the no-argument constructor: a fixed app id, empty device and carrier
            // strings, and no executor.
            mGslbAppId = "transvod";
            mDeviceId = "";
            mLocalize = "";
            mExecutor = null;
        }
    }

    /**
     * 用来创建YYPlayerProtocol对象，该方法只负责实例化播放器对象Factory
     */
    public class Factory {
        /**
         * Every call builds a new VodPlayer, and nothing is shared between players. The overload
         * without a config leaves configuration to VodPlayer.
         */
        public static YYPlayerProtocol createYYPlayer(Context context, Bundle param, Object surfaceView) {
            return new VodPlayer(context, param, surfaceView);
        }

        public static YYPlayerProtocol createYYPlayer(Context context, Bundle param, Object surfaceView, PlayerConfig config) {
            return new VodPlayer(context, param, surfaceView, config);
        }
    }

    /**获取视频播放总时间**/
    public long getLength();
    /**获取视频当前播放时间**/
    public long getTime();
    /**
     * Seek播放
     * @param mseconds 毫秒数
     */
    public void setTime(long mseconds);
    
    /**
     * 播放音视频文件
     */
    public void play();

    /**
     * The two-argument form lets the caller choose whether playback starts on its own.
     */
    public void playUrl(String url);

    public void playUrl(String url, boolean bAutoPlay);

    /**
     * 初始化播放器, 准号开始接收缓冲数据, 必须播放url, 才能正常播放
     */
    public void prepareToPlayUrl(String url);

    /**
     * 暂停接收缓冲数据
     */
    public void pausePrepareData(boolean bReceiveMore);

    /**
     * 暂停播放
     */
    public void pausePlay();

    /**
     * 停止播放
     */
    public void stopPlay();
    
    public boolean isPlaying();
    
    /**
     * @brief 获取正在播放的url
     */
    public String getPlayingUrl();

    /**
     * @brief 获取sdk内部的播放器ID
     */
    public int getPlayerUID();

    /**
     * The meaning of type is decided by the implementation.
     */
    public String getMeta(int type);
	/**
	 * 初始化播放器日志.
	 */
	public boolean initPlayerLog(String path, String pre);

    public void setVolume(int volume);
    
    public void setRate(float rate);
    
    public void setCyclePlay(boolean bLoop);
    

    /**
     * Set user cache mode.
     * @param mode   one of the CACHE_*_MODE values in BasePlayerConstant
     */
    public void setCacheMode(int mode);

    public void useHttpDns(boolean useHttpDns);

    /**
     * 设置播放器配置
     * 
     * @param config 播放器域名配置
     */
    public void updateConfigDomains(Set<String> config);
    public void updateConfigMultiDomain(Map<String, Set<String>> configs);
    public void updateConfigDomainSuffixs(Set<String> suffixs);
    
    /**
     * 设置播放器网络缓冲时间
     * 
     * @param networkCaching: in 毫秒
     */
    void setNetworkCaching(int networkCaching);
    
    /**
     * 设置每次向服务器请求数据的最小时间间隔
     * 
     * @param cache_min_interval: in 毫秒
     */
    void updateCacheMinInterval(int cache_min_interval);
    

    /**
     * 停止播放播放器线程退出
     */
    public void releaseCacheThread();

    /**
     * 设置渲染相关的参数.
     * 
     * @param interactiveMode 将要设置的互动模式, 使用BasePlayerConstant里的INTERACTIVE_MODE_MOTION
     *            or INTERACTIVE_MODE_TOUCH
     */
    public void setDisplayMode(int interactiveMode);

    /**
     * 设置渲染视频的区域 viewport
     * 
     * @param x x坐标基于GLSufaceView左上角, 正值向右
     * @param y y坐标基于GLSufaceView左上角, 正值向下
     * @param fViewWidth 渲染视图宽度
     * @param fViewHeight 渲染视图高度
     */
    public void updateView(int x, int y, int fViewWidth, int fViewHeight);

    /**
     * 设置背景颜色
     * 
     * @param red 0:1.0
     * @param green
     * @param blue
     * @param alpha
     */
    public void setClearColor(float red, float green, float blue, float alpha);

    /**
     * @brief 设置播放器监听器listener
     * 
     */
    public void setOnMessageWrapperListener(OnMessageListenerWrapper lis);

    /**
     * Events go to the OnPlayerStatisticsListener methods, either as a formatted string or as a
     * metric object.
     */
    public void setOnPlayerStatisticsListener(OnPlayerStatisticsListener playerStatisticsListener);
    
    /**
     * @brief 释放资源
     */
    public void releasePlayer();

    /**
     * 重置surfacview
     */
    public void resetSurfaceView();
    /**
     * 重置render.
     */
    public void clearRender();
    
    /**
     * Set orientate mode, call it when the UI has transformed.
     * 
     * @param mode orientate mode
     */
    public void setOrientateMode(int mode);
    
    /**
     * user can rotate the video manually.
     *
     * @param mode rotate mode
     */
    public void setRotateMode(int mode);

    /**
     * 设置是否全屏(全屏显示，非比例缩放，有背景被拉伸)
     */
    public void setFullViewMode(boolean fullScreen);

    /**
     * 设置在合适的比例下，是否全屏
     * @param fullscreen 是否全屏
     * @param bfixRatio 是否定比例
     */
    public void setFullViewMode(boolean fullscreen, boolean bfixRatio);
    
    /**
     * 设置在合适的比例下，是否全屏，在全屏显示的的情况下，是否把背景填充成黑色
     * @param fullscreen 是否全屏
     * @param bfixRatio 是否定比例
     * @param bBlackBG 黑色背景填充
     */
    public void setFullViewMode(boolean fullscreen, boolean bfixRatio, boolean bBlackBG);
    
    /**
     * 设置播放器视图的大小时否随着视频的改变而改变。这个一般用在fullScreenMode的状态下。
     * @param bFullScreenSize
     */
    public void setFullScreenSize(boolean bFullScreenSize);

    /**
     * Forward the view's surface lifecycle callbacks, in the order the view reports them.
     */
    public void surfaceCreated();

    public void surfaceDestroyed();

    /**
     * Only the offset is passed. Size changes go through updateView.
     */
    public void surfaceChanged(int left, int top);
    
    public void setRenderingFlag(boolean flag);

    /**
     * The view is passed as Object, just like surfaceView in createYYPlayer.
     */
    public void replaceView(Context context, Object obj);

    public void setHWDisable();
    
    /**
     * Returns an int status rather than a boolean.
     */
    public int takeSnapshot(String thumbnailPath);
    
    public IVideoRender getVideoRender();
    
    /**
     * 检查url是否完全缓存
     * @param url
     * @return   url是否完全缓存
     */
    public boolean isCacheComplete(String url);

    /**
     * sdk上报的播放数据统计   call it before play
     * @param anchorType 主播类型
     * @param channelId 频道ID
     * @param cdn
     * @param userType  普通用户，tv用户
     * @param url
     */
    public void initPlayerStatistics(int anchorType, long channelId, String cdn, int userType, String url);
    
    /**
     * The wrapper holds final copies of the values, so call again to get fresh numbers.
     */
    public PlayerStatisticsInfoWrapper getPlayerStatisticsInfoWrapper();
    
}
