/*
 * Changes the account password after local checks on three fields. The submit handler validates
 * the old, new and confirmation entries in turn and shows a toast only for the first rule that
 * fails. It then sends mAck.userId with the old and new passwords through updPassword. The
 * progress dialog opened before the request is closed in the callback and again in onDestroy, and
 * a successful change closes the screen.
 */
package com.quarirex.vbaby.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quarirex.vbaby.BaseActivity;
import com.quarirex.vbaby.networkmanager.NetResult;
import com.quarirex.vbaby.networkmanager.NetWorkManager;
import com.quarirex.vbaby.utils.CommonHelper;
import com.quarirex.vbaby.utils.ToastUtils;
import com.txtws.lvmeng.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码
 * 
 */
public class ModifyPasswordActivity extends BaseActivity {

	/**
	 * Inclusive length bounds in characters for both the old and the new password. A length from 6
	 * to 16 passes, while "abc12" (5 characters) or a 17-character entry fails.
	 */
	private static final int MIN_PWD = 6;
	private static final int MAX_PWD = 16;
	EditText old_psw_edt,new_psw_edt,submit_pwd_edt;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_pwd);
		initTitleBar();	
		old_psw_edt = (EditText) findViewById(R.id.old_psw_edt);		
		new_psw_edt = (EditText) findViewById(R.id.password_edt);
		submit_pwd_edt = (EditText) findViewById(R.id.submit_pwd_edt);
		
		fView(R.id.submit_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final String oldPsw = old_psw_edt.getText().toString();
				String nPsw = new_psw_edt.getText().toString();
				String secondPsw = submit_pwd_edt.getText().toString();
				//判断旧密码的合法性
				if(TextUtils.isEmpty(oldPsw)){
					// The old password is checked for presence and then for the 6 to 16 length
					// range; the new password gets the same two checks.
					ToastUtils.showLong(ModifyPasswordActivity.this, R.string.please_entry_old_pwd);
				}else if(oldPsw.length()<MIN_PWD||oldPsw.length()>MAX_PWD){
					ToastUtils.showLong(ModifyPasswordActivity.this, R.string.hint_password);
				}else{
					//判断新密码的合法性
					if(TextUtils.isEmpty(nPsw)){
						ToastUtils.showLong(ModifyPasswordActivity.this,R.string.entry_new_pwd);
					}else if(nPsw.length()<MIN_PWD||nPsw.length()>MAX_PWD){
						ToastUtils.showLong(ModifyPasswordActivity.this, R.string.hint_password);
					}else{
						// The confirmation has no length check of its own. It must equal the new
						// password, which has already passed the range check.
						if(TextUtils.isEmpty(secondPsw)){
							ToastUtils.showLong(ModifyPasswordActivity.this, R.string.hint_password_again);
						}else{
							if(!nPsw.equals(secondPsw)){
								ToastUtils.showLong(ModifyPasswordActivity.this, R.string.pwd_discord);
							}else{
								//校验通过
								//修改密码
								CommonHelper.showProgress(ModifyPasswordActivity.this, getString(R.string.updateding_pwd));
								// The user ID from mAck is sent as a string, together with both
								// passwords.
								NetWorkManager.getInstance().updPassword(String.valueOf(mAck.userId), oldPsw, nPsw, new NetResult() {
									
									@Override
									public void onResult(int callingId, int reNet, byte[] data) {
										// The progress is dismissed first, so every outcome below,
										// including a null body, leaves no dialog open.
										CommonHelper.closeProgress();
										if(data!=null){
											try {
												JSONObject obj = new JSONObject(new String(data));
												String resultCode = obj.getString("retCode");
												// optString yields an empty string when message is
												// absent, so only a missing retCode reaches the
												// catch.
												String msg = obj.optString("message");
												if("0".equals(resultCode)){
													ToastUtils.showLong(ModifyPasswordActivity.this, R.string.update_pwd_success);
													finish();
												}else{
													ToastUtils.showLong(ModifyPasswordActivity.this,msg);
												}
												
											} catch (JSONException e) {
												e.printStackTrace();
												ToastUtils.showLong(ModifyPasswordActivity.this, R.string.update_pwd_fail);
											}
										}else{
											ToastUtils.showLong(ModifyPasswordActivity.this, R.string.update_pwd_fail);
										}
										
									}
								});
							}
						}
					}
				}
			}
		});
		
	}
	@Override
	protected void onDestroy() {
		// Closing the progress here too covers leaving the screen while the request is still
		// pending.
		CommonHelper.closeProgress();
		super.onDestroy();
	}

	private void initTitleBar() {
		((TextView) findViewById(R.id.title_tv)).setText(R.string.pwd_alter);
		findViewById(R.id.left_back_btn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						finish();
					}
				});
	}
	
}
