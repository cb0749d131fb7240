/*
 * Holds one watch device's profile. Each field has its own accessor, with no checks or conversion.
 * sex and role are ints whose codes come from the field comments. Birthday, height and weight stay
 * strings as received. adminPhoneNum and remark have setters but no getters, so this class cannot
 * read them back. CurDeviceInfo extends this class and overwrites a subset of these fields in
 * initData.
 */
package com.quarirex.vbaby.entity;

/**
 * 设备(宝贝手表)信息
 * 
 */
public class DeviceInfoBean {
    // 设备sn
    private String sn;
    // 设备imei
    private String imei;
    // 宝贝头像地址
    private String headIconPath;
    // 宝贝昵称
    private String nickName;
    // 二维码地址
    private String tdcodePath;
    // 生日
    private String birthday;
    // 性别 1男 2女
    private int sex;
    // 身高
    private String height;
    // 体重
    private String weight;
    // 与宝贝的关系
    private String relation;
    // 角色 0管理员 1监护人
    private int role;
    // 手表号码
    private String phoneNum;
    // 管理员号码
    private String adminPhoneNum;
    // 备注
    private String remark;

    public String getSn() {
        return sn;
    }

    /**
     * sn is the field CurDeviceInfo.delDevice compares with equals, so a null sn breaks that
     * lookup.
     */
    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getHeadIconPath() {
        return headIconPath;
    }

    public void setHeadIconPath(String headIconPath) {
        this.headIconPath = headIconPath;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getTdcodePath() {
        return tdcodePath;
    }

    public void setTdcodePath(String tdcodePath) {
        this.tdcodePath = tdcodePath;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    /**
     * Returns 0 if never set, which matches neither the 1 nor the 2 code.
     */
    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public String getRelation() {
        return relation;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    /**
     * Returns 0 if never set, which is the administrator code in the field comment, so an unset
     * role reads as administrator.
     */
    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public void setAdminPhoneNum(String adminPhoneNum) {
        this.adminPhoneNum = adminPhoneNum;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
