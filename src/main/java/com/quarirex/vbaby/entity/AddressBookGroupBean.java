/*
 * Holds a contact group's title, description, warning, member count and size limit.
 */
package com.quarirex.vbaby.entity;

/**
 * 联系人分组信息实体
 * 
 */
public class AddressBookGroupBean {
    public int MaxSize;
    /** 分组名称 */
    public String title;
    /** 分组说明 */
    public String content;
    /** 分组警告 */
    public String warning;
    /** 分组人员数量 */
    public String count;
}
