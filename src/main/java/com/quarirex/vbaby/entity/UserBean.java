/*
 * Keeps the logged-in user's profile in one shared instance, filled from a login reply by
 * initData. The fields are public, so other code reads and writes them directly.
 */
package com.quarirex.vbaby.entity;

import android.text.TextUtils;

import com.torteren.datacenter.entity.UserLoginACK;

/**
 * 用户实体单例类
 * 
 * 
 */
public class UserBean {
    static UserBean user; 
    // 用户上下文用户ID标识
    public int userId; 
    // 当前登录用户的头像 ID
    public String photoId;
    // 当前登录用户的头像
    public String iconPhoto;
    // 当前登录用户的昵称
    public String nickName; 
    // 用户性别
    public byte sex; 
    // 用户个性签名
    public String signature;
    // 手机号码
    public String mobileNo;
    public String email;
    // sn
    public String sn;
    //昵称汉语拼音
    public String nickNamepy;
    //角色
    public int role;

    private UserBean() {

    }

    /**
     * Creates the object on first use and returns that same object on every later call.
     */
    public static UserBean getInstance() {
        if (user == null) {
            user = new UserBean();
        }
        return user;
    }

    /**
     * A null reply leaves everything unchanged. userId and sn keep their old values when the reply
     * has no positive id or has an empty sn. The other profile fields are overwritten even with
     * null, and role is not touched.
     */
    public void initData(UserLoginACK ack) {
        if (ack != null) {
            if (ack.userId > 0) {
                userId = ack.userId;
            }
            if (!TextUtils.isEmpty(ack.sn)) {
                sn = ack.sn;
            }
            nickName = ack.nickName;
            sex = ack.sex;
            signature = ack.signature;
            photoId = ack.photoId;
            iconPhoto = ack.iconPhoto;
            mobileNo = ack.mobileNo;
            email = ack.email;
            nickNamepy = ack.nickNamepy;
        }
    }
}
