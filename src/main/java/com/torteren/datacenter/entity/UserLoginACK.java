package com.torteren.datacenter.entity;

import java.io.Serializable;
import java.util.Calendar;

/**
 * description:用户登陆成功后的返回信息
 */
public class UserLoginACK implements Serializable{
	
	/**
	 * 登陆返回ok
	 */
	public int mnRet = -1;
	
	/**
	 * This is fixed at 1, so changing the serialized fields requires bumping it.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 用户ID
	 */
	public int userId;
	
	/**
	 * 昵称
	 */
	public String nickName;
	
	/**
	 * 性别 男 1 女 2
	 */
	public byte sex;
	
	/**
	 *登陆成功时间
	 */
	public Calendar time= Calendar.getInstance();
	/**
	 * 激活时间
	 */
	public Calendar activeDate= Calendar.getInstance();
	
	/**
	 * 昵称拼音全拼
	 */
	public String nickNamepy;
	
	/**
	 * 手机号码
	 */
	public String mobileNo;
	
	/**
	 * 邮箱
	 */
	public String email;
	/**
	 * 自身签名
	 */
	public String signature;
	
	/**
	 * 头像
	 */
	public String photoId;
	
	/**
	 * 车品牌
	 */
	public String carMame;
	
	/**
	 * 车图片
	 */
	public String carPhoto;
	public int carId;
	
	/**
	 * 头像的网络地址
	 */
	public String iconPhoto;
	
	public int cityId;
	/**
	 * 是否激活
	 */
	public byte isActive;
	/**
	 * 角色id(用于论坛版区权限)
	 */
	public int role;
	/**
	 * 是否是游客
	 */
	public boolean isVisitor;
	
	/**
	 * time and activeDate default to the moment the object is built, not to any server-sent time,
	 * until they are assigned.
	 */
	public String sn;
	
	
	/**
	 * 变量长度
	 */
	public int cbSize;
	
}
