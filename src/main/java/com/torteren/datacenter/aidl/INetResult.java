/*
 * Result callback carrying callindid, nRet and raw data; as an IInterface, an implementation also
 * supplies asBinder.
 */
package com.torteren.datacenter.aidl;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * 网络请求结果回调
 */
public interface INetResult extends IInterface {
	void onNetResult(int callindid, int nRet, byte[] data) throws RemoteException;
}
