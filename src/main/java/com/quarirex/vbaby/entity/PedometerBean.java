/*
 * Holds one pedometer reading and its target, with a completion ratio that the setter keeps within
 * 0 to 1.
 */
package com.quarirex.vbaby.entity;

/**
 * 计步器情况
 * 
 */
public class PedometerBean {
    // id
    public String id;
    // A2设备的sn
    public String sn;
    // 卡路里
    public String calorie;
    // 计步：格式化后的数据
    public String stepMileage;
    // 计步：未格式化数据
    public int stepNum;
    // 计步时间
    public String stepTime;
    // 计步目标
    public String target;
    // 计步的达成百分比 范围：0-1之间
    private float percentage;
    // 是否是选中的
    public boolean checked = false;

    public float getPercentage() {
        return percentage;
    }

    /** 设置百分比，自动判断范围 **/
    public void setPercentage(float percentage) {
        // Out-of-range input is clamped: -0.2 stores 0, 1.5 stores 1 and 0.4 is kept. NaN fails
        // both tests and is stored as given.
        if (percentage < 0) {
            this.percentage = 0;
        } else if (percentage > 1) {
            this.percentage = 1;
        } else {
            this.percentage = percentage;
        }
    }

}
