/*
 * Integer priority values for audio sources and speech output, in four levels from 1000 to 1003.
 * Many sources share 1002, so the value alone cannot order those sources among themselves.
 */
package com.torteren.datacenter.utils;

/**
 * 语音工具优先级
 */

public class VoiceLevel {
    /**
     * 蓝牙通话
     */
    public static final int BLUETOOTH_PHONE = 1000;

    /**
     * 蓝牙媒体
     */
    public static final int BLUETOOTH_MUSIC = 1002;

    /**
     * DVD, AUX, DD, CMMB, FM and KEY_NAVIGATION carry no description and all take the shared 1002
     * value.
     */
    public static final int DVD = 1002;

    public static final int AUX = 1002;

    public static final int DD = 1002;

    public static final int CMMB = 1002;

    public static final int FM = 1002;

    public static final int KEY_NAVIGATION = 1002;

    /**
     * 车友圈
     */
    public static final int CAR_TEAM = 1002;

    /**
     * 车友圈
     */
    public static final int CAR_FRIENDS = 1002;

    /**
     * 在线音乐
     */
    public static final int ONLINE_MUSIC = 1002;

    /**
     * 天气播报
     */
    public static final int ONLINE_WEATHER = 1003;

    /**
     * 视频
     */
    public static final int VEDIO = 1002;

    /**
     * 在线新闻。
     */
    public static final int ONLINE_NEWS = 1002;

    /**
     * 3G通话
     */
    public static final int PHONE_3G = 1000;

    /**
     * 离线合成
     */
    public static final int TTS_LONG = 1002;


    /**
     * 百度离线合成。
     */
    public static final int TTS_SHORT = 1003;


    /**
     * 地图导航
     */
    public static final int MAP = 1001;


    /**
     * MESSAGE_BOX shares 1003 with ONLINE_WEATHER and TTS_SHORT.
     */
    public static final int MESSAGE_BOX = 1003;

}
