/*
 * Queues push dialogs so that at most one shows at a time. show adds each message to mWaitMsgs. If
 * nothing is showing, or the new type has strictly higher priority than the current one, showNext
 * takes the highest-priority waiting message and builds its view through createView. A preempted
 * message goes back into the waiting list. dismiss clears the current slot, then shows the next
 * message.
 */
package com.quarirex.vbaby.pushmsg;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Push消息对话框管理：同一时间只显示一个对话框，按PushViewType的优先级显示，
 * 当前对话框关闭后显示等待中优先级最高的一个
 * </p>
 */
public class PushMessageManager {

    private static PushMessageManager sInstance;
    /** 正在显示的消息 */
    private PushMsg mCurMsg;
    /** 正在显示的对话框 */
    private PushView mCurView;
    /** 等待显示的消息 */
    private List<PushMsg> mWaitMsgs = new ArrayList<PushMsg>();

    private PushMessageManager() {
    }

    public static PushMessageManager getInstance() {
        if (sInstance == null) {
            sInstance = new PushMessageManager();
        }
        return sInstance;
    }

    /**
     * 显示push对话框，优先级不高于当前对话框时等待
     *
     * @param ac
     * @param type
     * @param content
     * @param listener
     */
    public void show(Activity ac, PushViewType type, String content, PushViewEventListener listener) {
        if (type == null) { // 此消息没有对应的对话框
            return;
        }
        // The new message always joins the waiting list first, even when it preempts; showNext
        // then selects it by priority. A message of equal or lower priority just waits.
        mWaitMsgs.add(new PushMsg(ac, type, content, listener));
        if (mCurMsg == null) {
            showNext();
        } else if (type.getPriority() > mCurMsg.type.getPriority()) {
            // 优先级更高，当前对话框放回等待
            mCurView.dismiss();
            mWaitMsgs.add(mCurMsg);
            showNext();
        }
    }

    /**
     * 关闭当前对话框，显示下一个
     */
    public void dismiss() {
        if (mCurView != null) {
            mCurView.dismiss();
        }
        mCurMsg = null;
        mCurView = null;
        // Runs even when nothing was showing, so dismiss() can also start a waiting message.
        showNext();
    }

    private void showNext() {
        if (mWaitMsgs.isEmpty()) {
            return;
        }
        PushMsg next = mWaitMsgs.get(0);
        // The scan starts from the first entry and replaces it only on strictly greater priority,
        // so among equal priorities the earliest queued wins. Example: waiting [A(1), B(3), C(3)]
        // selects B.
        for (PushMsg msg : mWaitMsgs) {
            if (msg.type.getPriority() > next.type.getPriority()) {
                next = msg;
            }
        }
        // PushMsg does not override equals, so remove(Object) removes this exact instance.
        mWaitMsgs.remove(next);
        mCurMsg = next;
        mCurView = createView(next.activity, next.type);
        mCurView.show(next.content, next.listener);
    }

    private PushView createView(Activity ac, PushViewType type) {
        switch (type) {
            case OFFLINE:
                return new PushViewOffLine(ac, type);
            case RELOGIN:
                return new ReLoginView(ac, type);
            case WISH_NOTICE:
                return new PushViewWishNotice(ac, type);
            case HINT:
                return new PushViewHint(ac, type);
            // Every type not listed above gets the guardian view.
            default: // 超级用户、被移除
                return new PushViewGuardian(ac, type);
        }
    }

    private static class PushMsg {
        Activity activity;
        PushViewType type;
        String content;
        PushViewEventListener listener;

        PushMsg(Activity activity, PushViewType type, String content, PushViewEventListener listener) {
            this.activity = activity;
            this.type = type;
            this.content = content;
            this.listener = listener;
        }
    }
}
