package com.quarirex.vbaby.entity;

/**
 * 联系人信息实体类
 * 
 */
public class AddressBookChildBean {
    /** 手机号码 */
    public String number;
    /** 联系人分组标识 */
    public int grade;
    /** 联系人标签 */
    public String alias;
    /** 区分是否是老二设备的联系人 0：老二     1：老一  */
    public String source;
}
