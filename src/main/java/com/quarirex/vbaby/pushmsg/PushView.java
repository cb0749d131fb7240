/*
 * Base for the modal push-message dialogs. show stores the listener and, if no dialog has been
 * created yet, calls the subclass onShow, which builds its view and passes it to realityShow to
 * create and display an AlertDialog. dismiss clears the showing flag and closes the dialog only
 * when onDismiss returns a view. The back key is consumed and the dialog is not cancelable, so it
 * closes through dismiss or when realityShow replaces it.
 */
package com.quarirex.vbaby.pushmsg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;

public abstract class PushView implements PushViewInterface {

    /** Process根Activity */
    protected Activity mActivity;
    /** push事件回调 */
    protected PushViewEventListener mListener;
    /** 消息类型 */
    private PushViewType mPushViewType;
    /** 是否显示，用于更新 */
    protected boolean mIsShowing = false;
    private AlertDialog mDialog;

    /** 拦截返回键，对话框不能通过返回键关闭 */
    DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener() {

        @Override
        public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {

            // Only the first back-key event is consumed; events with a repeat count above zero
            // return false.
            if (keyCode == KeyEvent.KEYCODE_BACK
                    && event.getRepeatCount() == 0) {
                return true;
            }
            return false;
        }
    };

    public PushView(Activity ac, PushViewType type) {
        this.mActivity = ac;
        this.mPushViewType = type;
    }

    /**
     * 展示对话框
     *
     * @param content
     */
    protected abstract void onShow(String content);

    /**
     * 关闭对话框
     *
     * @return
     */
    protected abstract View onDismiss();

    @Override
    public PushViewType getType() {
        return mPushViewType;
    }

    /**
     * 显示Dialog
     *
     * @param content
     * @param listener
     */
    @Override
    public void show(String content, PushViewEventListener listener) {
        this.mListener = listener;
        // dismiss never sets mDialog back to null, so once a dialog exists later show calls only
        // swap the listener and do not update the content.
        if (mDialog == null) {
            onShow(content);
        }
    }

    /**
     * 设置显示view
     *
     * @param view
     */
    protected void realityShow(View view) {
        // No dialog is built for a missing or finishing activity, and mIsShowing keeps its old
        // value.
        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }
        // Any earlier dialog is closed first, so at most one dialog from this view is on screen.
        if (mDialog != null) {
            mDialog.dismiss();
        }

        mDialog = new AlertDialog.Builder(mActivity, AlertDialog.THEME_HOLO_LIGHT)
                .setView(view).setOnKeyListener(keylistener)
                .setCancelable(false).create();
        mDialog.show();
        mIsShowing = true;
    }

    /**
     * 关闭对话框
     *
     */
    @Override
    public void dismiss() {
        // The flag is cleared before the activity check, so isShowing reports false even when the
        // dialog is left open.
        mIsShowing = false;
        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }

        // A null from the subclass's onDismiss leaves the dialog open.
        if (onDismiss() != null && mDialog != null) {
            mDialog.dismiss();
        }
    }

    /**
     * 对话框是否正在显示
     *
     * @return
     */
    @Override
    public boolean isShowing() {
        return mIsShowing;
    }
}
