/*
 * Registers a new account by phone number in two steps: request an SMS verification code, then
 * send the typed code to the server to check it. getVerCode checks the number locally and confirms
 * network connectivity before calling verifyMobile; a success starts a 120-second countdown on the
 * button, and retCode 1008 offers a way back to login. nextAction runs only after a code request
 * has passed those checks, validates the fields again and calls checkVerCode. A confirmed code
 * opens SetPasswordActivity with the phone and code, and this screen finishes.
 */
package com.quarirex.vbaby.activity;

import android.app.Activity;
import android.app.Dialog;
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
import com.quarirex.vbaby.utils.ContextUtil;
import com.quarirex.vbaby.utils.ToastUtils;
import com.quarirex.vbaby.utils.ValidationUtils;
import com.txtws.lvmeng.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手机号注册
 */
public class RegisterActivity extends Activity implements View.OnClickListener {

    private EditText edtPhoneNum;

    private EditText edtVerCode;

    private Button btnGetVerCode;

    private Button btnRegister;

    /**
     * Set once a request passes the local checks, even if the server then rejects it; nextAction
     * refuses to continue until it is true.
     */
    private boolean isClickVerCodeBtn = false;// 是否点击了获取验证码按钮，默认为没有点击

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_register);
        initTitleBar();
        initView();
    }

    private void initView() {
        edtPhoneNum = (EditText) findViewById(R.id.phone_et);
        edtVerCode = (EditText) findViewById(R.id.ver_code_et);
        btnGetVerCode = (Button) findViewById(R.id.get_ver_code_btn);
        btnRegister = (Button) findViewById(R.id.register_btn);

        btnGetVerCode.setOnClickListener(this);
        btnRegister.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.get_ver_code_btn:
                getVerCode(edtPhoneNum.getText().toString());
                break;
            case R.id.register_btn:
                nextAction();
                break;
            default:
                break;

        }

    }

    /**
     * 获取验证码
     * 
     * @param phoneNum
     */
    private void getVerCode(String phoneNum) {
        // Checks run in order (empty, format, connectivity), and only the first failure is shown
        // as a toast.
        if (TextUtils.isEmpty(phoneNum)) {
            ToastUtils.showShort(this, R.string.entry_phone_num);
        } else if (!ValidationUtils.isMobileNO(phoneNum)) {
            ToastUtils.showLong(this, R.string.entry_correct_phone_num);
        } else if (!ContextUtil.isNetworkConnected(this)) {
            ToastUtils.showLong(this, R.string.network_connection_is_broken);
        } else {
            isClickVerCodeBtn = true;// 正确的获取验证码，修改标志位
            CommonHelper.showProgress(this, R.string.sending);
            NetWorkManager.getInstance().verifyMobile(phoneNum, "2", new NetResult() {

                @Override
                public void onResult(int callingId, int reNet, byte[] data) {
                    CommonHelper.closeProgress();
                    if (data != null) {
                        try {
                            JSONObject obj = new JSONObject(new String(data));
                            String resCode = obj.getString("retCode");
                            String msg = obj.getString("message");
                            // retCode "0" starts the countdown; "1008" shows the server message in
                            // a login dialog; other codes show it as a toast. Null data does
                            // nothing beyond closing the progress dialog, and a parse error shows
                            // request_error.
                            if ("0".equals(resCode)) {// 回调验证码成功
                                setReSendBtn();
                            } else if ("1008".equals(resCode)) {// 用户已存在
                                showDialog(msg);
                            } else {
                                // 失败弹出错误码
                                ToastUtils.showLong(RegisterActivity.this, msg);
                            }
                        } catch (JSONException e) {
                            ToastUtils.showLong(RegisterActivity.this, R.string.request_error);
                        }
                    }
                }
            });
        }
    }

    /**
     * Shows nothing if the activity is already finishing, since the reply can arrive after the
     * user has left. Confirm closes this screen, returning to the one that opened it.
     */
    private void showDialog(String content) {
        if (this != null && !isFinishing()) {
            CommonHelper.showMsgDialog(RegisterActivity.this, content, getString(R.string.go_login), getString(R.string.cancel),
                    new CommonHelper.OnDialogMsgClickListener() {

                        @Override
                        public void onConfirmClick(Dialog dialog) {
                            dialog.dismiss();
                            RegisterActivity.this.finish();
                        }

                        @Override
                        public void onCancelClick(Dialog dialog) {
                            dialog.dismiss();
                        }
                    });
        }
    }

    /**
     * Seconds left in the resend countdown; it returns to 120 when the countdown ends, ready for
     * the next request.
     */
    private int times = 120;
    private Runnable reSendRunnable;

    /**
     * Shows 120 at once and blocks clicks. Each run, 1000 ms apart, lowers the count and re-posts
     * itself: the first run shows 119, the 119th shows 1, and the 120th reaches 0, restores the
     * label and makes the button clickable again.
     */
    private void setReSendBtn() {
        btnGetVerCode.setText(getResources().getString(R.string.resend_validation_request, times));
        btnGetVerCode.setClickable(false);
        reSendRunnable = new Runnable() {

            @Override
            public void run() {
                times--;
                if (times <= 0) {
                    btnGetVerCode.setText(R.string.get_ver_code);
                    btnGetVerCode.setClickable(true);
                    times = 120;
                } else {
                    btnGetVerCode.setText(getResources().getString(R.string.resend_validation_request, times));
                    btnGetVerCode.setClickable(false);
                    btnGetVerCode.postDelayed(this, 1000L);
                }
            }
        };
        btnGetVerCode.postDelayed(reSendRunnable, 1000L);
    }

    /**
     * The phone field is checked again because it may have been edited after the code was
     * requested; the number that is sent is whatever the field holds now.
     */
    private void nextAction() {
        final String account = edtPhoneNum.getText().toString();
        final String verCode = edtVerCode.getText().toString();
        if (!isClickVerCodeBtn) {
            ToastUtils.showShort(this, R.string.get_ver_code);
        } else if (TextUtils.isEmpty(account)) {// 手机号码为空
            ToastUtils.showLong(this, R.string.entry_phone_num);
        } else if (!ValidationUtils.isMobileNO(account)) {// 手机号码格式验证
            ToastUtils.showLong(this, R.string.entry_correct_phone_num);
        } else if (TextUtils.isEmpty(verCode)) {// 验证码为空
            ToastUtils.showLong(this, R.string.entry_ver_code);
        } else {// 及时校验验证码
            checkVerCode("1",account, verCode);
        }
    }

    /**
     * 校验验证码
     * 
     * @param commParam
     *            即用户手机号
     * @param verifyNo
     *            发送的验证码
     */
    private void checkVerCode(String type,final String commParam, final String verifyNo) {
        CommonHelper.showProgress(this, R.string.vercode_checking);
        // 将手机号码和验证码发送服务器校验
        NetWorkManager.getInstance().compareVerifyCode(commParam, verifyNo, new NetResult() {
            @Override
            public void onResult(int callingId, int reNet, byte[] data) {
                CommonHelper.closeProgress();
                if (data != null) {
                    try {
                        JSONObject obj = new JSONObject(new String(data));
                        String resCode = obj.getString("retCode");
                        String msg = obj.getString("message");
                        if ("0".equals(resCode)) {// 校验成功
                            Intent intent = new Intent(RegisterActivity.this, SetPasswordActivity.class);
                            intent.putExtra("account_text", commParam);
                            intent.putExtra("verify_no", verifyNo);
                            startActivity(intent);
                            RegisterActivity.this.finish();
                        } else {
                            ToastUtils.showLong(RegisterActivity.this, msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastUtils.showLong(RegisterActivity.this, R.string.request_error);
                    }
                } else {
                    ToastUtils.showLong(RegisterActivity.this, R.string.request_error);
                }
            }
        });
    }

    /**
     * TitleBar的初始化
     */
    private void initTitleBar() {
        TextView textView = (TextView) this.findViewById(R.id.title_tv);
        textView.setText(R.string.register);
        findViewById(R.id.left_back_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                RegisterActivity.this.finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Closes a progress dialog left open by a pending request; after super, the countdown
        // runnable is removed from the button so it stops re-posting itself.
        CommonHelper.closeProgress();
        super.onDestroy();
        // 停止获取验证码的倒计时
        btnGetVerCode.removeCallbacks(reSendRunnable);
    }
}
