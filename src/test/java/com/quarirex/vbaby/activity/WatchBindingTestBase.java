package com.quarirex.vbaby.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import com.quarirex.vbaby.AppTestBase;
import com.txtws.lvmeng.R;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** the steps of binding a watch and editing the baby's profile that the binding, list and profile tests share */
abstract class WatchBindingTestBase extends AppTestBase {

    /** types the IMEI on the bind screen, confirms it and the dialog; answers the code screen it goes on to */
    protected static <T extends Activity> T typeImei(Activity bind, String imei, Class<T> verify) {
        ((EditText) bind.findViewById(R.id.bind_device_imei_edt)).setText(imei);
        bind.findViewById(R.id.confirm_btn).performClick();
        // The confirm dialog shows asynchronously. Tapping before it appears would hit a null or
        // stale latest dialog.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        tapDialogOk();
        return next(bind, verify);
    }

    /** types the code on the code screen and taps next */
    protected static void typeCode(Activity verify, String code) {
        ((EditText) verify.findViewById(R.id.vercode_et)).setText(code);
        verify.findViewById(R.id.next_step_btn).performClick();
    }

    /** taps a field of the profile, types the value into its dialog and taps OK */
    protected static void editField(Activity profile, int field, String value) {
        profile.findViewById(field).performClick();
        // The field's tap must show its dialog synchronously for the latest dialog to be this one.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.dialog_edit)).setText(value);
        dialog.findViewById(R.id.dialog_ok_btn).performClick();
    }

    protected static void tapDialogOk() {
        // This acts on whichever alert dialog was shown last, so callers must make sure that is
        // the intended one.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_ok_btn).performClick();
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** taps the photo, takes a picture with the camera (a small JPEG where the screen asked) and waits for its upload */
    protected static void takePhoto(Activity profile) throws Exception {
        profile.findViewById(R.id.head_icon_iv).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.photograph_tv).performClick();
        // Robolectric records a startActivityForResult in both queues. Popping the plain one as
        // well keeps a later next() from picking up the camera intent.
        ShadowActivity.IntentForResult camera = shadowOf(profile).getNextStartedActivityForResult();
        shadowOf(profile).getNextStartedActivity();
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A real 64x64 JPEG is written at the EXTRA_OUTPUT path, the file the screen reads as the
        // camera's result.
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "jpg", new File(out.getPath()));
        shadowOf(profile).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        // The upload's progress dialog closing marks the end of the upload.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }
}
