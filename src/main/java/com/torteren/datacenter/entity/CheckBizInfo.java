/*
 * Mutable login-check input: IMSI, version string and device type, with defaults.
 */
package com.torteren.datacenter.entity;

/**
 * description:login Info
 */
public class CheckBizInfo {

	public String IMSI = "";
	/**
	 * 版本
	 */
	public String mnDevID = "1.0.0";

	/**
	 * 设备类型
	 */
	public int mnDevType = 1;
}
