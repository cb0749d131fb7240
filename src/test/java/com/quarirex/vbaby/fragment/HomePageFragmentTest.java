package com.quarirex.vbaby.fragment;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.quarirex.vbaby.AppTestBase;
import com.quarirex.vbaby.activity.MainActivity;
import com.quarirex.vbaby.activity.MonitorActivity;
import com.quarirex.vbaby.view.MyProgressDialog;
import com.txtws.lvmeng.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import watchplatform.Seed;

public class HomePageFragmentTest extends AppTestBase {

    /** the watch's position and online badge follow the platform; call dials the watch; the map opens MonitorActivity */
    @Test
    public void homeShowsTheWatchCallsItAndOpensTheMap() {
        MainActivity main = openMain(ADMIN, ADMIN_PWD);
        // The badge is reached through the private fields mHomeFragment and ivOnlineStatus, so
        // renaming either breaks this.
        ImageView badge = ReflectionHelpers.getField(ReflectionHelpers.getField(main, "mHomeFragment"), "ivOnlineStatus");
        MapView map = (MapView) main.findViewById(R.id.mapview);
        waitFor(() -> !map.getMap().getOverlays().isEmpty());
        // The first overlay is taken to be the watch's marker, at the seed's latitude 22.5330.
        Marker watch = (Marker) map.getMap().getOverlays().get(0);
        assertEquals(22.5330, watch.getPosition().latitude, 1e-9);
        assertEquals(R.drawable.ic_device_online, shadowOf(badge.getDrawable()).getCreatedFromResId());

        // The seed is changed under its lock: the watch goes offline and moves to 22.5400.
        synchronized (server.seed) {
            Seed.Watch w = server.seed.watch(SN);
            w.isOnline = 0;
            w.lat = 22.5400;
        }
        // Advancing the main looper 15 s lets a refresh posted on it run. Real time passing alone
        // would not move the looper's clock.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(15));
        waitFor(() -> shadowOf(badge.getDrawable()).getCreatedFromResId() == R.drawable.ic_device_offline
                && watch.getPosition().latitude == 22.5400);

        main.findViewById(R.id.home_call_iv).performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent carries the watch's number without placing the call.
        assertEquals("tel:13900000001", dial.getDataString());
        main.findViewById(R.id.monitor_iv).performClick();
        assertEquals(MonitorActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** the watch is asked to call the typed phone back; after the countdown the spinner goes with its answer */
    @Test
    public void remoteListenHasTheWatchCallThePhoneBack() {
        MainActivity main = openMain(ADMIN, ADMIN_PWD);
        main.findViewById(R.id.home_listener_iv).performClick();
        Dialog phone = ShadowDialog.getLatestDialog();
        ((EditText) phone.findViewById(R.id.dialog_edit)).setText("13700000005");
        phone.findViewById(R.id.dialog_ok_btn).performClick();
        // The spinner must be caught while it shows, before the countdown ends.
        Dialog spinner = spinner();

        waitFor(() -> "watch_listen".equals(lastCommand(SN).command));
        assertEquals("13700000005", lastCommand(SN).content);
        passCountdownTo(main.getString(R.string.instruction_issued_success));
        // The spinner closes with the success toast once the countdown passes.
        assertFalse(spinner.isShowing());
    }

    /** page 2's shutdown, once confirmed, is sent to the watch, which answers and goes off the network */
    @Test
    public void shutdownAfterConfirmSwitchesTheWatchOff() {
        MainActivity main = openMain(ADMIN, ADMIN_PWD);
        ((RadioGroup) main.findViewById(R.id.vpager_radio_group)).getChildAt(1).performClick();
        main.findViewById(R.id.shutdown_tv).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.shutdown_msg), ((TextView) confirm.findViewById(R.id.dialog_title)).getText().toString());
        confirm.findViewById(R.id.dialog_ok_btn).performClick();

        waitFor(() -> "watch_remote_shutdown".equals(lastCommand(SN).command));
        passCountdownTo(main.getString(R.string.instruction_issued_success));
        synchronized (server.seed) {
            // The watch answered with retCode "0" and is then recorded as offline.
            assertEquals("0", lastCommand(SN).retCode);
            assertEquals(0, server.seed.watch(SN).isOnline);
        }
    }

    /** the spinner a command shows (its broadcast comes through the main looper) */
    private static Dialog spinner() {
        // Checking both the type and isShowing keeps the phone dialog, still the latest until the
        // broadcast is handled, from being taken for the spinner.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MyProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }
}
