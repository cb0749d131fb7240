package com.quarirex.vbaby.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.quarirex.vbaby.utils.Constant;
import com.txtws.lvmeng.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import watchplatform.Seed;

public class BindDeviceActivityTest extends WatchBindingTestBase {

    /** a watch with no admin yet: the user becomes its admin and goes on to verify, keeping the flags */
    @Test
    public void typedImeiGoesOnToVerifyIdentity() {
        signIn(openLogin(), ADMIN, ADMIN_PWD);
        // The flag set on the start intent must still be on the verify intent.
        Intent verify = typeImeiAndConfirm(new Intent(app, BindDeviceActivity.class)
                .setFlags(Constant.FLAG_UN_BIND_DEVICE), "860000000000002");
        assertEquals("860000000000002", verify.getStringExtra("imei"));
        // A watch with no admin gives role 0 and empty admin fields.
        assertEquals(0, verify.getIntExtra("role", 1));
        assertEquals("W000000000002", verify.getStringExtra("sn"));
        assertEquals("13900000002", verify.getStringExtra("devicePhone"));
        assertEquals("", verify.getStringExtra("adminPhone"));
        assertEquals("", verify.getStringExtra("adminUserId"));
        // Only this flag's bit is checked. The intent may carry others.
        assertEquals(Constant.FLAG_UN_BIND_DEVICE, verify.getFlags() & Constant.FLAG_UN_BIND_DEVICE);
    }

    /** a watch that has an admin: a code goes by SMS to the admin, and the user verifies as a guardian */
    @Test
    public void watchWithAnAdminAsksTheAdminBySms() {
        signIn(openLogin(), ADMIN, ADMIN_PWD);
        // User 10002 becomes the admin of watches.get(1), the watch whose IMEI is typed below.
        Seed.Guardian admin = new Seed.Guardian();
        admin.userId = 10002;
        synchronized (server.seed) {
            server.seed.watches.get(1).guardians.add(admin);
        }
        Intent verify = typeImeiAndConfirm(new Intent(app, BindDeviceActivity.class), "860000000000002");
        // With an admin on the watch, the user verifies as role 1 against that admin's phone and
        // id.
        assertEquals(1, verify.getIntExtra("role", 0));
        assertEquals("13800000002", verify.getStringExtra("adminPhone"));
        assertEquals("10002", verify.getStringExtra("adminUserId"));
        // The flag was not on the start intent, so it does not show up here.
        assertEquals(0, verify.getFlags() & Constant.FLAG_UN_BIND_DEVICE);
        // The code went by SMS to the admin's phone.
        assertNotNull(server.bizCalls.lastCode("13800000002"));
    }

    /** the user's other phone bound the watch meanwhile: the platform refuses (no data) and the profile says why */
    @Test
    public void refusedBindingShowsTheServersMessage() {
        signIn(openLogin(), ADMIN, ADMIN_PWD);
        VerifyIdentityActivity verify = Robolectric.buildActivity(VerifyIdentityActivity.class,
                typeImeiAndConfirm(new Intent(app, BindDeviceActivity.class), "860000000000002")).setup().get();
        typeCode(verify, server.bizCalls.watchCode("860000000000002"));
        EntryDeviceDetailActivity profile = next(verify, EntryDeviceDetailActivity.class);
        waitFor(() -> "13900000002".equals(text(profile, R.id.device_phone_tv)));
        // The binding is made on the platform after the profile loaded, just before the bind tap.
        guard(SN2, 10001, 0, "二宝");
        profile.findViewById(R.id.bind_device_btn).performClick();
        waitForToast("您已绑定此设备");
        // A refused binding starts no next screen.
        assertNull(shadowOf(profile).peekNextStartedActivity());
    }

    private static Intent typeImeiAndConfirm(Intent start, String imei) {
        BindDeviceActivity bind = Robolectric.buildActivity(BindDeviceActivity.class, start).setup().get();
        ((EditText) bind.findViewById(R.id.bind_device_imei_edt)).setText(imei);
        bind.findViewById(R.id.confirm_btn).performClick();
        // The lookup answers with a confirmation dialog, which is accepted here.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_ok_btn).performClick();
        // peek leaves the intent in place, and get takes it.
        waitFor(() -> shadowOf(bind).peekNextStartedActivity() != null);
        Intent verify = shadowOf(bind).getNextStartedActivity();
        assertEquals(VerifyIdentityActivity.class.getName(), verify.getComponent().getClassName());
        return verify;
    }
}
