package com.quarirex.vbaby.entity;

/**
 * 设备版本信息封装实体
 * 
 */
public class DeviceVersionBean {
    /**当前版本号*/
    public int version;
    /**新版本*/
    public int newVersion;
    /**固件升级内容*/
    public String upgradeContent;
    /**附加描叙*/
    public String description;

}
