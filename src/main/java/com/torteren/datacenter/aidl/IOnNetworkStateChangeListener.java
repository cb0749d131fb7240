/*
 * Single-method listener that receives the new network state as an int.
 */
package com.torteren.datacenter.aidl;

/**
 * 网络状态改变监听(状态见PublicEnum.NetworkState)
 */
public interface IOnNetworkStateChangeListener {
	void onNetworkStateChange(int state);
}
