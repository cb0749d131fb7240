package com.torteren.datacenter.entity;

/**
 * mnRet -1 means no result yet, and mstrRet stays null until it is set.
 */
public class HttpResult{
	public int mnRet = -1;
	public String mstrRet = null;

	// 网络返回 http result

}
