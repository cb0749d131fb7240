/*
 * Takes a phone number and asks the server, through NetWorkManager.verifyMobile with a fixed "1"
 * argument, to start a password reset for it. A "0" retCode opens ValidationActivity with the
 * number as the "phone" extra and closes this screen. Any other code shows the server's message,
 * and a missing or unparseable reply shows a generic request error. The progress dialog opened
 * before the request is closed in the callback and again in onDestroy, so it cannot outlive the
 * screen.
 */
package com.quarirex.vbaby.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quarirex.vbaby.networkmanager.NetResult;
import com.quarirex.vbaby.networkmanager.NetWorkManager;
import com.quarirex.vbaby.utils.CommonHelper;
import com.quarirex.vbaby.utils.ToastUtils;
import com.txtws.lvmeng.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPwdActivity extends Activity {
	private EditText edtPhoneNum;
	private Button btnNextStep;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_pwd);
		initTitleBar();
		edtPhoneNum = (EditText) findViewById(R.id.phone_num_edt);
		btnNextStep = (Button) findViewById(R.id.next_step_btn);
		btnNextStep.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nextStep();
			}
		});
	}

	private void nextStep() {
		// The number is final so the anonymous callback can capture it and forward the same value
		// that was sent.
		final String phone = edtPhoneNum.getText().toString();
		if (TextUtils.isEmpty(phone)) {
			ToastUtils.showShort(this, R.string.entry_phone_num);
		} else {
			CommonHelper.showProgress(this, R.string.sending);
			NetWorkManager.getInstance().verifyMobile(phone, "1",
					new NetResult() {
						@Override
						public void onResult(int callingId, int reNet,
								byte[] sourceData) {
							// The dialog is closed before any branch runs, so success, server
							// error and parse failure all leave it dismissed.
							CommonHelper.closeProgress();
							if (sourceData != null) {
								try {
									JSONObject obj = new JSONObject(new String(
											sourceData));
									// getString throws JSONException when "retCode" or "message"
									// is absent, which sends a reply missing either key to the
									// request-error toast.
									String resCode = obj.getString("retCode");
									if ("0".equals(resCode)) {
										Intent intent = new Intent(
												ForgetPwdActivity.this,
												ValidationActivity.class);
										intent.putExtra("phone", phone);
										startActivity(intent);
										// Finishing here means Back from the validation screen
										// skips this one.
										finish();
									} else {
										String msg = obj.getString("message");
										ToastUtils.showLong(
												ForgetPwdActivity.this, msg);
									}
								} catch (JSONException e) {
									ToastUtils
											.showLong(ForgetPwdActivity.this,
													R.string.request_error);
								}
							}else{
								ToastUtils.showLong(ForgetPwdActivity.this,
										R.string.request_error);
							}
						}
					});
		}
	}

	private void initTitleBar() {
		TextView tvTitle = (TextView) findViewById(R.id.title_tv);
		tvTitle.setText(R.string.find_pwd);
		findViewById(R.id.left_back_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						finish();
					}
				});
	}

	@Override
	protected void onDestroy() {
		// Closes the dialog if the request is still pending when the screen goes away.
		CommonHelper.closeProgress();
		super.onDestroy();
	}
}
