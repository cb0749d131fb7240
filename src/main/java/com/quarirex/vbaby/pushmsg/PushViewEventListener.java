package com.quarirex.vbaby.pushmsg;

/**
 * Called once per button click from the dialog's click handler on the UI thread.
 */
public interface PushViewEventListener {

	/**
	 * 0:确定，1:取消
	 * 
	 * @param type
	 */
	public void onListener(int type);
}
