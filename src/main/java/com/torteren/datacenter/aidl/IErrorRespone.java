/*
 * Single-method callback that receives an int error code.
 */
package com.torteren.datacenter.aidl;

/**
 * 网络异常回调(251-255, 见BaseDefine)
 */
public interface IErrorRespone {
	void onErrorRespone(int errDeal);
}
