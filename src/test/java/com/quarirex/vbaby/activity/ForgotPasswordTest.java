package com.quarirex.vbaby.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.quarirex.vbaby.AppTestBase;
import com.txtws.lvmeng.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ForgotPasswordTest extends AppTestBase {

    @Test
    public void codeToThePhoneResetsThePasswordAndSignsIn() {
        LoginActivity login = openLogin();
        login.findViewById(R.id.forget_tv).performClick();
        ForgetPwdActivity forget = next(login, ForgetPwdActivity.class);
        ((EditText) forget.findViewById(R.id.phone_num_edt)).setText(ADMIN);
        forget.findViewById(R.id.next_step_btn).performClick();

        ValidationActivity validation = next(forget, ValidationActivity.class);
        ((EditText) validation.findViewById(R.id.vercode_et)).setText(server.bizCalls.lastCode(ADMIN));
        validation.findViewById(R.id.next_step_btn).performClick();

        // The next screen starts only once the server has answered, so the test waits for it.
        waitFor(() -> shadowOf(validation).peekNextStartedActivity() != null);
        // The screen is built from the started intent by hand so the test can destroy it later.
        ActivityController<SetPasswordActivity> screen = Robolectric.buildActivity(SetPasswordActivity.class,
                shadowOf(validation).getNextStartedActivity()).setup();
        SetPasswordActivity setPassword = screen.get();
        ((EditText) setPassword.findViewById(R.id.pwd1_edt)).setText("new789");
        ((EditText) setPassword.findViewById(R.id.pwd2_edt)).setText("new789");
        setPassword.findViewById(R.id.confirm_btn).performClick();
        waitFor(setPassword::isFinishing);
        screen.destroy(); // as the system does with a finished screen (and its receiver)

        // the login screen signs in with the new password
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Signing out lets the same login screen be used again to try the old password.
        signOut();
        // After the reset the old password must be refused.
        assertEquals("用户名或密码错误", signInRefused(login, ADMIN, ADMIN_PWD));
    }
}
