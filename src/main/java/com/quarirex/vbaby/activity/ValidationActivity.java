/*
 * Verifies identity during password recovery for the phone number passed in the "phone" extra. A
 * resend button counts down from 120 seconds, one tick per second, using a single reusable
 * runnable that the network callback also restarts. Tapping resend calls verifyMobile, and a
 * retCode of "0" restarts the countdown. Tapping next sends the typed code through forgetPwd, and
 * on success opens SetPasswordActivity and closes this screen. onDestroy removes any pending tick
 * so the countdown stops with the activity.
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
import com.quarirex.vbaby.utils.Constant;
import com.quarirex.vbaby.utils.ToastUtils;
import com.txtws.lvmeng.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 忘记密码时验证身份的页面
 * 
 */
public class ValidationActivity extends Activity implements View.OnClickListener {
	private EditText edtVerCode;
	private Button btnGetVerCode;
	private Button btnNextStep;
	private String mPhoneNum;
	/**
	 * Seconds left before resend is allowed; it counts down to 0 and is reset to 120 after each
	 * successful resend.
	 */
	private int times = 120;
	/**
	 * One runnable instance serves every countdown, so a single removeCallbacks call in onDestroy
	 * cancels whichever run is pending.
	 */
	private Runnable reSendRunnable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_validation);
		initTitleBar();
		mPhoneNum = getIntent().getStringExtra("phone");
		edtVerCode = (EditText) findViewById(R.id.vercode_et);
		btnGetVerCode = (Button) findViewById(R.id.get_ver_code_btn);
		btnNextStep = (Button) findViewById(R.id.next_step_btn);
		btnGetVerCode.setOnClickListener(this);
		btnNextStep.setOnClickListener(this);
		// This must come after the findViewById calls because it uses btnGetVerCode at once.
		initResendButton();
	}

	private void initResendButton() {
		btnGetVerCode.setText(getResources().getString(
				R.string.resend_validation_request, times));
		// Taps are ignored while the countdown runs, until the runnable makes the button clickable
		// again at 0.
		btnGetVerCode.setClickable(false);
		reSendRunnable = new Runnable() {
			@Override
			public void run() {
				// Trace: the label starts at 120, and the first tick shows 119 one second later.
				// After 120 ticks times reaches 0, the button shows the resend text and becomes
				// clickable, and the runnable stops reposting itself.
				times--;
				if (times <= 0) {
					btnGetVerCode.setText(R.string.resend);
					btnGetVerCode.setClickable(true);
				} else {
					btnGetVerCode.setText(getResources().getString(
							R.string.resend_validation_request, times));
					btnGetVerCode.setClickable(false);
					btnGetVerCode.postDelayed(this, 1000);
				}
			}
		};
		// The first tick is delayed one second so the initial value stays on screen for a full
		// second.
		btnGetVerCode.postDelayed(reSendRunnable, 1000);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.next_step_btn:
			String verifyNo = edtVerCode.getText().toString();
			nextStep(verifyNo);
			break;
		case R.id.get_ver_code_btn:
			reGetVerifyCode();
			break;
		default:
			break;
		}
	}

	private void reGetVerifyCode() {
		// Asks the server to send a new code to mPhoneNum. The reply is parsed as JSON with a
		// retCode and a message field.
		NetWorkManager.getInstance().verifyMobile(mPhoneNum, "1",
				new NetResult() {
					
					@Override
					public void onResult(int callingId, int reNet, byte[] data) {
						if (data != null) {
							try {
								JSONObject obj = new JSONObject(new String(data));
								String resCode = obj.getString("retCode");
								if ("0".equals(resCode)) {
									// The button only became clickable after the earlier run
									// reached 0 and stopped, so resetting times and posting again
									// starts a fresh 120-second run.
									times = 120;
									btnGetVerCode.setClickable(false);
									btnGetVerCode.postDelayed(reSendRunnable, 1000);
								} else {
									// The server's message is shown as is. A reply without
									// "message" throws JSONException and falls into the generic
									// error toast below.
									String msg = obj.getString("message");
									ToastUtils.showLong(ValidationActivity.this, msg);
								}
							} catch (JSONException e) {
								// This also covers a body that is not JSON or a reply with no
								// "retCode".
								ToastUtils.showLong(ValidationActivity.this, R.string.request_error);
							}
						} else
							ToastUtils.showLong(ValidationActivity.this, R.string.request_error);
					}
				});
	}

	private void nextStep(String verifyNo) {
		// An empty code only shows a prompt, and no request is sent.
		if (TextUtils.isEmpty(verifyNo)) {
			ToastUtils.showLong(ValidationActivity.this,
					R.string.entry_ver_code);
			return;
		} else {
			NetWorkManager.getInstance().forgetPwd(mPhoneNum, verifyNo,
					new NetResult() {

						@Override
						public void onResult(int callingId, int reNet,
								byte[] data) {
							if (data != null) {
								try {
									JSONObject obj = new JSONObject(new String(data));
									String resCode = obj.getString("retCode");
									if ("0".equals(resCode)) {
										Intent intent = new Intent(
												ValidationActivity.this, SetPasswordActivity.class);
										// The phone number goes on under the key "account_text",
										// and Constant.FLAG_RESET_PWD is added to the intent's
										// flags.
										intent.putExtra("account_text", mPhoneNum);
										intent.addFlags(Constant.FLAG_RESET_PWD);
										startActivity(intent);
										// Finishing keeps this screen off the back stack, so
										// pressing back on the next screen does not return here.
										finish();
									} else {
										String msg = obj.getString("message");
										ToastUtils.showLong(ValidationActivity.this, msg);
									}
								} catch (JSONException e) {
									ToastUtils.showLong(ValidationActivity.this, R.string.request_error);
								}
							}else
								ToastUtils.showLong(
										ValidationActivity.this, R.string.request_error);
						}
					});
		}
	}

	private void initTitleBar() {
		((TextView) findViewById(R.id.title_tv))
				.setText(R.string.input_ver_code);
		findViewById(R.id.left_back_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						finish();
					}
				});
	}

	/**
	 * Ticks are posted on the button's message queue, so without the removeCallbacks below they
	 * would keep firing after the activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 停止重新获取的倒计时
		btnGetVerCode.removeCallbacks(reSendRunnable);
	}

}
