/*
 * Push dialog with two buttons for guardian-type messages. The first show inflates dialog_message
 * and keeps its title and buttons for reuse; each show sets the given text, labels the buttons
 * skip and cancel, and hands the root view to realityShow. Clicks report 0 for the ok button and 1
 * for cancel to the listener stored by show.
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
 * 设置(超级用户、被移除)Pushmsg对话框
 * </p>
 */
public class PushViewGuardian extends PushView implements
		android.view.View.OnClickListener {

	/** 提示框显示内容 */
	private TextView tvMsg;
	private Button btnCancel;
	private Button btnConfir;
	private View mRootView;

	public PushViewGuardian(Activity ac, PushViewType type) {
		super(ac, type);
	}

	@Override
	protected void onShow(String content) {

		// The layout is inflated once per instance; later calls reuse the same views and click
		// listeners.
		if (mRootView == null) {
			mRootView = LayoutInflater.from(mActivity).inflate(
					R.layout.dialog_message, null);

			tvMsg = (TextView) mRootView.findViewById(R.id.dialog_title);
			btnConfir = (Button) mRootView.findViewById(R.id.dialog_ok_btn);
			btnCancel = (Button) mRootView.findViewById(R.id.dialog_cancel_btn);
			btnConfir.setOnClickListener(this);
			btnCancel.setOnClickListener(this);
		}

		this.tvMsg.setText(content);

		this.btnConfir.setText(R.string.skip);
		this.btnCancel.setText(R.string.cancel);

		super.realityShow(mRootView);
	}

	@Override
	protected View onDismiss() {
		// Null before the first show, so dismiss closes nothing until a view exists.
		return mRootView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dialog_cancel_btn:
			// A click with no listener set is ignored.
			if (super.mListener != null) {
				super.mListener.onListener(1);
			}
			break;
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
