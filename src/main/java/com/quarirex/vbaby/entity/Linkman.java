/*
 * Holds a contact's phone number, group id and label.
 */
package com.quarirex.vbaby.entity;

public class Linkman {

    /** 手机号码 */
    public String number;
    /** 联系人分组标识 */
    public int grade;
    /** 联系人标签 */
    public String alias;
}
