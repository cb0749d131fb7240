package com.quarirex.vbaby.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;

import com.quarirex.vbaby.utils.Constant;
import com.txtws.lvmeng.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import watchplatform.Seed;

/** the baby's profile, opened from the settings tab as the user does */
public class DeviceDetailActivityTest extends WatchBindingTestBase {

    private DeviceDetailActivity openProfile(String account, String password) {
        MainActivity main = openMain(account, password);
        main.findViewById(R.id.detail_tv).performClick();
        DeviceDetailActivity detail = next(main, DeviceDetailActivity.class);
        // The profile counts as loaded once the baby's name from the platform is shown.
        waitFor(() -> "小宝".equals(text(detail, R.id.name_tv)));
        return detail;
    }

    /** the admin changes the height, the birthday and the photo, each kept; the QR code shows the watch's code */
    @Test
    public void adminEditsAreKept() throws Exception {
        DeviceDetailActivity detail = openProfile(ADMIN, ADMIN_PWD);
        Seed.Watch w = server.seed.watch(SN);
        editField(detail, R.id.height_layout, "115");
        waitForToast(detail.getString(R.string.save_device_info_success));
        detail.findViewById(R.id.birthday_layout).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        // DatePickerDialog months are zero-based, so month 5 is June. It is kept unpadded as
        // "2019-6-2".
        date.updateDate(2019, 5, 2);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> {
            synchronized (server.seed) {
                return "2019-6-2".equals(w.birthday);
            }
        });
        takePhoto(detail);
        waitFor(() -> {
            synchronized (server.seed) {
                // The photo counts as saved once the watch's url points at a file the test server
                // serves.
                return w.url.startsWith(server.httpBase() + "/file/");
            }
        });
        synchronized (server.seed) {
            assertEquals("115", w.height);
        }

        // A fresh screen reads the profile from the platform again, so the edits are shown as kept
        // rather than as local state.
        DeviceDetailActivity again = Robolectric.buildActivity(DeviceDetailActivity.class).setup().get();
        waitFor(() -> "115".equals(text(again, R.id.height_tv)));
        assertEquals("2019-6-2", text(again, R.id.birthday_tv));
        again.findViewById(R.id.qr_code_layout).performClick();
        Intent qr = shadowOf(again).getNextStartedActivity();
        assertTrue(qr.getStringExtra("qrcode").startsWith(server.httpBase() + "/file/"));
        QrCodeActivity code = Robolectric.buildActivity(QrCodeActivity.class, qr).setup().get();
        // The serial text is built from the watch's IMEI through the string resource.
        assertEquals(code.getString(R.string.serial_number, "860000000000001"), text(code, R.id.imei_tv));
    }

    /** the admin unbinds the watch from its profile and restores it: every guardian loses it, the user goes to bind */
    @Test
    public void adminUnbindsAndRestoresFromTheProfile() {
        DeviceDetailActivity detail = openProfile(ADMIN, ADMIN_PWD);
        detail.findViewById(R.id.bind_device_btn).performClick();
        ((CheckBox) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.cbox)).setChecked(true);
        tapDialogOk();
        waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
        Intent bind = shadowOf(detail).getNextStartedActivity();
        assertEquals(BindDeviceActivity.class.getName(), bind.getComponent().getClassName());
        assertEquals(Constant.FLAG_UN_BIND_DEVICE, bind.getFlags());
        synchronized (server.seed) {
            assertTrue(server.seed.watch(SN).guardians.isEmpty());
            assertEquals("", server.seed.watch(SN).nicName);
        }
    }

    /** a guardian is refused: by the screen for the admin's fields, by the platform for the baby's name */
    @Test
    public void guardianIsRefused() {
        DeviceDetailActivity detail = openProfile(GUARDIAN, GUARDIAN_PWD);
        detail.findViewById(R.id.height_layout).performClick();
        // The height is refused by the screen itself with its own string, before anything is sent.
        waitForToast(detail.getString(R.string.non_admin_cannot_edit));
        editField(detail, R.id.name_tv, "大宝");
        // The name is sent and refused by the platform, whose message is shown as is.
        waitForToast("只有管理员可以修改宝贝资料");
        synchronized (server.seed) {
            assertEquals("小宝", server.seed.watch(SN).nicName);
            // Neither refusal changes the platform's data.
            assertEquals("110", server.seed.watch(SN).height);
        }
    }
}
