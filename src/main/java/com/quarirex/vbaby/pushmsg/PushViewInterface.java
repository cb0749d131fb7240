/*
 * Contract for a push dialog that the rest of the app drives: show it with text and a listener,
 * dismiss it, and query its type and whether it is showing.
 */
package com.quarirex.vbaby.pushmsg;

public interface PushViewInterface {

    public void show(String content, PushViewEventListener listener);

    public void dismiss();

    /**
     * 显示优先级
     *
     * @return
     */
    public PushViewType getType();

    /**
     * 对话框是否正在显示
     *
     * @return
     */
    public boolean isShowing();
}
