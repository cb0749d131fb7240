/*
 * Carries only a logout result code, starting at -1.
 */
package com.torteren.datacenter.entity;

/**
 * 
 * 注销ACK，主要是返回结果码,返回CMD处理
 *
 */
public class UserLoginOutACK {
	
		public int mnRet = -1;
}
