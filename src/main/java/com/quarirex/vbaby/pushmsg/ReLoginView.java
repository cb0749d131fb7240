/*
 * Single-button dialog shown when the user session has expired. The first show inflates
 * dialog_message, hides the cancel button and the bottom divider, and wires only the ok button;
 * every show sets a fixed message and hands the view to realityShow. Pressing ok reports 0 to the
 * listener.
 */
package com.quarirex.vbaby.pushmsg;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.txtws.lvmeng.R;

/**
 * <p>
 * 用户session失效需要重新登录
 * </p>
 */
public class ReLoginView extends PushView implements
        android.view.View.OnClickListener {

    /** 提示框显示内容 */
    private TextView tvMsg;
    private Button btnConfir;
    private View mRootView;

    public ReLoginView(Activity ac, PushViewType type) {
        super(ac, type);
    }

    @Override
    protected void onShow(String content) {
        if (mRootView == null) {
            mRootView = LayoutInflater.from(mActivity).inflate(
                    R.layout.dialog_message, null);

            tvMsg = (TextView) mRootView.findViewById(R.id.dialog_title);
            btnConfir = (Button) mRootView.findViewById(R.id.dialog_ok_btn);
            // With cancel and the divider gone, ok is the only way to answer, and back is blocked
            // by PushView.
            mRootView.findViewById(R.id.dialog_cancel_btn).setVisibility(View.GONE);
            mRootView.findViewById(R.id.dialog_bottom_center_line).setVisibility(View.GONE);

            btnConfir.setOnClickListener(this);
        }

        // The content passed to show is ignored; the text always comes from login_status_lose.
        this.tvMsg.setText(R.string.login_status_lose);

        super.realityShow(mRootView);
    }

    @Override
    protected View onDismiss() {
        return mRootView;
    }

    @Override
    public void onClick(View v) {
        // Only the ok button has a click listener, so 0 is the only value ever reported.
        switch (v.getId()) {
            case R.id.dialog_ok_btn:
                if (super.mListener != null) {
                    super.mListener.onListener(0);
                }
                break;

            default:
                break;
        }
    }

}
