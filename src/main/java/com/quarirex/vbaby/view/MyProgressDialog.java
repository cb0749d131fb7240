/*
 * Title-less dialog built in code, with a spinner and a message line beside it. Instances come
 * only from createDialog, and setMessage changes the text at any time.
 */
package com.quarirex.vbaby.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quarirex.vbaby.utils.DensityUtil;

/**
 * 加载中的进度框：转圈和一行提示文字
 */
public class MyProgressDialog extends Dialog {

	private TextView mMessageTv;

	private MyProgressDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		// 16dp converted to pixels pads the box and separates the text from the spinner.
		int padding = DensityUtil.dip2px(context, 16);
		layout.setPadding(padding, padding, padding, padding);
		layout.addView(new ProgressBar(context));
		mMessageTv = new TextView(context);
		mMessageTv.setPadding(padding, 0, 0, 0);
		layout.addView(mMessageTv);
		setContentView(layout);
		// Outside touches do not dismiss it; the back key still can, since a Dialog is cancelable
		// by default.
		setCanceledOnTouchOutside(false);
	}

	public static MyProgressDialog createDialog(Context context) {
		return new MyProgressDialog(context);
	}

	public void setMessage(CharSequence message) {
		mMessageTv.setText(message);
	}
}
