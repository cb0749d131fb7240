/*
 * Holds one guardian linked to a device, filled through setters. Unlike in DeviceInfoBean, role
 * and sex are strings, so comparisons need string codes such as "0" rather than ints. accType can
 * be set but has no getter here.
 */
package com.quarirex.vbaby.entity;

/**
 * 监护人信息
 * 
 */
public class GuardianInfo {
    // 监护人用户id
    private String userId;
    // 头像地址
    private String headIconPath;
    // 与宝贝的关系
    private String relation;
    // 角色 0管理员 1监护人
    private String role;
    // 手机号码
    private String mobileno;
    // 账号类型
    private String accType;
    // 性别 1男
    private String sex;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getHeadIconPath() {
        return headIconPath;
    }

    public void setHeadIconPath(String headIconPath) {
        this.headIconPath = headIconPath;
    }

    public String getRelation() {
        return relation;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    /**
     * Returns null when never set, not "0", so equality checks should put the literal first.
     */
    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getMobileno() {
        return mobileno;
    }

    public void setMobileno(String mobileno) {
        this.mobileno = mobileno;
    }

    public void setAccType(String accType) {
        this.accType = accType;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }
}
