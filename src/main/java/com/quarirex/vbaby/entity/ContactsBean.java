package com.quarirex.vbaby.entity;

/**
 * 通讯录实体类
 * 
 */
public class ContactsBean {
    /** 名称 **/
    public String name;
    // 电话
    public String phone;
    // 邮箱
    public String email;
    // 备注
    public String description;
    // logo
    public String logo;
}
