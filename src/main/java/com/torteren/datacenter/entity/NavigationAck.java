/*
 * Plain holder for a navigation reply: result code, address and coordinates as strings.
 */
package com.torteren.datacenter.entity;

public class NavigationAck {
	public int nRet;
	public String address;
	public String lat;
	public String lon;
}
