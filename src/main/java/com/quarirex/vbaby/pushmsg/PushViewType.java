/*
 * Kinds of push dialog, each with a fixed display priority: five kinds share 0, OFFLINE has 1 and
 * RELOGIN has 2.
 */
package com.quarirex.vbaby.pushmsg;

public enum PushViewType {
    /** 被设置为超级用户 0 */
    SETGUARDIAN(0),
    /** 取消超级用户 0 */
    SETADMIN(0),
    /** 被移除 0 */
    UNBIND(0),
    /** wish通知 0 */
    WISH_NOTICE(0),
    /** 手机欠费 0 */
    HINT(0),
    /** 强制下线 1 */
    OFFLINE(1),
    /** 用户session失效强制重新登录 2 */
    RELOGIN(2);

    /** 显示优先级 */
    private int mPriority;

    private PushViewType(int priority) {
        this.mPriority = priority;
    }

    public int getPriority() {
        return mPriority;
    }
}
