/*
 * Turns INetResult callbacks, which may arrive on any thread, into calls to onResult on the main
 * thread. The anonymous stub posts each result as message 111 carrying the status code, result id
 * and response bytes, and the handler built in the constructor unpacks it and calls onResult.
 * Subclasses supply onResult and pass the public result field to whatever reports network
 * outcomes.
 */
package com.quarirex.vbaby.networkmanager;

import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.torteren.datacenter.aidl.INetResult;
import com.torteren.datacenter.utils.DataCenterLog;

public abstract class NetResult {

	public INetResult result = new INetResult() {

		@Override
		public void onNetResult(int statusCode, int retId, byte[] response)
				throws RemoteException {
			// statusCode travels in arg1, retId in arg2 and the byte array in obj, so the handler
			// must read them back from the same slots.
			uiHandler.obtainMessage(111, statusCode, retId, response)
					.sendToTarget();
		}

		@Override
		public IBinder asBinder() {
			return null;
		}
	};

	private Handler uiHandler;

	public NetResult() {
		// Bound to the main looper, so handleMessage runs on the UI thread whatever thread posted
		// the message.
		uiHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				if (msg.what == 111) {
					byte[] response = (byte[]) msg.obj;
					onResult(msg.arg1, msg.arg2, response);

					// A null response still reaches onResult; only the logging after it is
					// skipped.
					if (response != null) {
						DataCenterLog.i("Http_request", "Http_request callback:"
								+ new String(response));
					}
				}
			}
		};
	}

	/**
	 * 在主线程回调请求结果
	 * 
	 * @param statusCode
	 *            状态码
	 * @param retId
	 *            返回数据类型
	 * @param response
	 *            请求的json数据
	 */
	public abstract void onResult(int statusCode, int retId, byte[] response);
}
