package com.quarirex.vbaby.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.quarirex.vbaby.AppTestBase;
import com.txtws.lvmeng.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class RegisterTest extends AppTestBase {
    private static final String PHONE = "13800000009";

    @Test
    public void newPhoneGetsCodeSetsPasswordAndSignsIn() throws Exception {
        RegisterActivity register = openRegister();
        String code = requestCode(register, PHONE);
        SetPasswordActivity setPassword = next(enterCode(register, code), SetPasswordActivity.class);
        confirm(setPassword, "abc123", "abc123");
        waitFor(() -> shadowOf(setPassword).peekNextStartedActivity() != null);
        Intent signedIn = shadowOf(setPassword).getNextStartedActivity();

        assertEquals(LoginBindDeviceActivity.class.getName(), signedIn.getComponent().getClassName());
        // The id the platform gave the new account must reach the bind screen as "user_id"; 0
        // would mean it was not passed.
        assertEquals(server.seed.account(PHONE).userId, signedIn.getIntExtra("user_id", 0));

        // the sign-in screen stays below: a push reaches the screens once more a second later, not every second
        server.signInElsewhere(PHONE);
        waitFor(() -> pushes() > 0);
        // Five seconds of main-looper time: a push every second would leave about six broadcasts,
        // not two.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(2, pushes());
    }

    /**
     * Counts every push broadcast since the app started, so all of this test's pushes are
     * included.
     */
    private long pushes() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "LvMeng_action_push_msg".equals(i.getAction())).count();
    }

    @Test
    public void registeredPhoneWrongCodeAndMismatchedPasswordsAreRefused() {
        RegisterActivity register = openRegister();
        ((EditText) register.findViewById(R.id.phone_et)).setText(ADMIN);
        register.findViewById(R.id.get_ver_code_btn).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_title);
        assertEquals("该手机号已注册", message.getText().toString());
        // A registered number is refused before any code is sent: the platform recorded none for
        // it.
        assertNull(server.bizCalls.lastCode(ADMIN));

        String code = requestCode(register, PHONE);
        // Counted before the wrong code, so the wait ends only on a new toast and not an older
        // one.
        int toasts = ShadowToast.shownToastCount();
        // The right code with one more digit is always wrong.
        enterCode(register, code + "0");
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(register).peekNextStartedActivity());

        SetPasswordActivity setPassword = next(enterCode(register, code), SetPasswordActivity.class);
        confirm(setPassword, "abc123", "abc124");
        assertEquals(setPassword.getString(R.string.pwd_discord), ShadowToast.getTextOfLatestToast());
        // Mismatched passwords create no account on the platform.
        assertNull(server.seed.account(PHONE));
    }

    private RegisterActivity openRegister() {
        LoginActivity login = openLogin();
        login.findViewById(R.id.register_tv).performClick();
        return next(login, RegisterActivity.class);
    }

    /** types the phone and asks for a code: answers the code the platform "sent by SMS" */
    private String requestCode(RegisterActivity register, String phone) {
        ((EditText) register.findViewById(R.id.phone_et)).setText(phone);
        register.findViewById(R.id.get_ver_code_btn).performClick();
        // The button stops being clickable once the request is made, so the code is read only
        // after the platform has recorded it.
        waitFor(() -> !register.findViewById(R.id.get_ver_code_btn).isClickable());
        return server.bizCalls.lastCode(phone);
    }

    private RegisterActivity enterCode(RegisterActivity register, String code) {
        ((EditText) register.findViewById(R.id.ver_code_et)).setText(code);
        register.findViewById(R.id.register_btn).performClick();
        return register;
    }

    private static void confirm(SetPasswordActivity setPassword, String pwd1, String pwd2) {
        ((EditText) setPassword.findViewById(R.id.pwd1_edt)).setText(pwd1);
        ((EditText) setPassword.findViewById(R.id.pwd2_edt)).setText(pwd2);
        setPassword.findViewById(R.id.confirm_btn).performClick();
    }
}
