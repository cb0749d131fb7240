package com.quarirex.vbaby.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.quarirex.vbaby.entity.UserBean;
import com.txtws.lvmeng.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import watchplatform.Seed;

/** the first watch of a user who signs in with none: LoginBindDevice → LoginVerifyIdentity → LoginEntryDeviceDetail */
public class LoginBindDeviceActivityTest extends WatchBindingTestBase {

    /**
     * A user with no watch is sent to the bind screen after sign-in. It is built from that intent.
     */
    private LoginBindDeviceActivity signInWithNoWatch() {
        Intent bind = signIn(openLogin(), NO_WATCH, NO_WATCH_PWD);
        assertEquals(LoginBindDeviceActivity.class.getName(), bind.getComponent().getClassName());
        return Robolectric.buildActivity(LoginBindDeviceActivity.class, bind).setup().get();
    }

    /** a watch with no admin: the code the watch shows, the baby's profile with photo and number, then home */
    @Test
    public void firstWatchBoundAsAdmin() throws Exception {
        // The IMEI of a watch that has no admin yet.
        LoginVerifyIdentityActivity verify = typeImei(signInWithNoWatch(), "860000000000002", LoginVerifyIdentityActivity.class);
        // Types a code that surely differs from the real one, so the refusal is certain.
        typeCode(verify, "000000".equals(server.bizCalls.watchCode("860000000000002")) ? "111111" : "000000");
        waitForToast("验证码错误");
        typeCode(verify, server.bizCalls.watchCode("860000000000002"));
        LoginEntryDeviceDetailActivity profile = next(verify, LoginEntryDeviceDetailActivity.class);
        // The watch's own number is filled in from the platform.
        waitFor(() -> "13900000002".equals(text(profile, R.id.device_phone_tv)));

        takePhoto(profile);
        editField(profile, R.id.name_tv, "二宝");
        editField(profile, R.id.height_layout, "98");
        profile.findViewById(R.id.relation_layout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.mather_rb).performClick();
        tapDialogOk();
        // An empty watch number is refused on bind.
        editField(profile, R.id.device_phone_layout, "");
        profile.findViewById(R.id.bind_device_btn).performClick();
        waitForToast(profile.getString(R.string.please_entry_device_mobile_num));
        editField(profile, R.id.device_phone_layout, "13900000022");
        profile.findViewById(R.id.bind_device_btn).performClick();

        MainActivity main = next(profile, MainActivity.class);
        // The bound watch is known by its SN, which differs from the IMEI typed.
        assertEquals("W000000000002", UserBean.getInstance().sn);
        TextView babyName = (TextView) main.findViewById(R.id.nickname_tv);
        waitFor(() -> "二宝".equals(babyName.getText().toString()));
        synchronized (server.seed) {
            Seed.Watch w = server.seed.watch("W000000000002");
            assertEquals(0, w.guardian(10003).role);
            assertEquals(profile.getString(R.string.mather), w.guardian(10003).relation_named);
            assertEquals("二宝", w.nicName);
            assertEquals("98", w.height);
            assertEquals("13900000022", w.mobileno);
            // The photo was uploaded to the fake server's file store. The URL is printed if not.
            assertTrue(w.url, w.url.startsWith(server.httpBase() + "/file/"));
        }
    }

    /** a watch with an admin: the code goes by SMS to the admin; the user binds as a guardian with their relation */
    @Test
    public void firstWatchBoundAsGuardian() {
        LoginVerifyIdentityActivity verify = typeImei(signInWithNoWatch(), "860000000000001", LoginVerifyIdentityActivity.class);
        // For a watch with an admin, the code is the one last sent to the admin's phone.
        String code = server.bizCalls.lastCode(ADMIN);
        typeCode(verify, "000000".equals(code) ? "111111" : "000000");
        waitForToast("验证码错误");
        typeCode(verify, code);
        LoginEntryDeviceDetailActivity profile = next(verify, LoginEntryDeviceDetailActivity.class);
        waitFor(() -> "小宝".equals(text(profile, R.id.name_tv)));

        profile.findViewById(R.id.height_layout).performClick();
        // A guardian may not edit the baby's profile, only their own relation.
        waitForToast(profile.getString(R.string.non_admin_cannot_edit));
        profile.findViewById(R.id.relation_layout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.other_rb).performClick();
        ((android.widget.EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.other_et)).setText("舅舅");
        tapDialogOk();
        profile.findViewById(R.id.bind_device_btn).performClick();

        MainActivity main = next(profile, MainActivity.class);
        TextView babyName = (TextView) main.findViewById(R.id.nickname_tv);
        waitFor(() -> "小宝".equals(babyName.getText().toString()));
        synchronized (server.seed) {
            Seed.Watch w = server.seed.watch(SN);
            assertEquals(1, w.guardian(10003).role);
            assertEquals("舅舅", w.guardian(10003).relation_named);
            // The height stays as it was, since a guardian's bind does not change the profile.
            assertEquals("110", w.height);
        }
    }

    /** the admin added the user meanwhile: the platform refuses the binding (no data) and the profile says why */
    @Test
    public void refusedBindingShowsTheServersMessage() {
        LoginVerifyIdentityActivity verify = typeImei(signInWithNoWatch(), "860000000000001", LoginVerifyIdentityActivity.class);
        typeCode(verify, server.bizCalls.lastCode(ADMIN));
        LoginEntryDeviceDetailActivity profile = next(verify, LoginEntryDeviceDetailActivity.class);
        waitFor(() -> "小宝".equals(text(profile, R.id.name_tv)));
        // The seed now lists the user (10003) on the watch before the bind is sent.
        guard(SN, 10003, 1, "小宝");
        profile.findViewById(R.id.bind_device_btn).performClick();
        waitForToast("您已绑定此设备");
        // On refusal the profile stays open and no next screen is started.
        assertNull(shadowOf(profile).peekNextStartedActivity());
    }
}
