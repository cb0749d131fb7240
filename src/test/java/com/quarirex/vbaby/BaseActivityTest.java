package com.quarirex.vbaby;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quarirex.vbaby.activity.InternetRepairActivity;
import com.quarirex.vbaby.activity.LocationModeActivity;
import com.quarirex.vbaby.activity.MainActivity;
import com.quarirex.vbaby.view.MyProgressDialog;
import com.txtws.lvmeng.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** what every BaseActivity screen does: a command's spinner closed with the watch's answer; the repair popup */
public class BaseActivityTest extends AppTestBase {

    /** the admin's location mode screen, reached from the settings tab (MainActivity paused behind it) */
    private LocationModeActivity openLocationMode() {
        // The sign-in hands back the intent for the main screen, which is then built with that
        // intent.
        Intent intent = signIn(openLogin(), ADMIN, ADMIN_PWD);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // The settings tab is read from the private field mSettingsFragment. Renaming that field
        // fails this test only when it runs.
        Fragment settings = ReflectionHelpers.getField(main.get(), "mSettingsFragment");
        TextView babyName = (TextView) settings.getView().findViewById(R.id.nickname_tv);
        // The tab's nickname fills in on its own time. Clicking before "小宝" shows would act on a
        // tab with no watch data.
        waitFor(() -> "小宝".equals(babyName.getText().toString()));
        main.get().findViewById(R.id.tab_settings_btn).performClick();
        settings.getView().findViewById(R.id.location_mode_tv).performClick();
        // MainActivity is paused and stopped, as it would be when the new screen covers it.
        main.pause().stop();
        // This is the screen started by the location mode row, built from the intent MainActivity
        // fired.
        LocationModeActivity screen = next(main.get(), LocationModeActivity.class);
        TextView power = (TextView) screen.findViewById(R.id.power_tv);
        // "80%" in the power field marks the watch's state as loaded, so the mode choice below
        // acts on real data.
        waitFor(() -> "80%".equals(power.getText().toString()));
        return screen;
    }

    /** the spinner closes with the watch's answer: done while it is online, failed once it is offline */
    @Test
    public void commandFromASettingsScreenClosesItsSpinnerWithTheAnswer() {
        LocationModeActivity screen = openLocationMode();
        screen.findViewById(R.id.precision_mode_layout).performClick();
        screen.findViewById(R.id.confirm_btn).performClick();
        Dialog spinner = spinner();
        // The command reaches the platform asynchronously, so wait for it before reading its
        // content.
        waitFor(() -> "watch_positiontype".equals(lastCommand(SN).command));
        // Picking the precision row sends the content "2" with watch_positiontype.
        assertEquals("2", lastCommand(SN).content);
        passCountdownTo(screen.getString(R.string.instruction_issued_success));
        // By the time the success text is shown, the spinner must already be gone.
        assertFalse(spinner.isShowing());

        // The server thread also uses the seed, so writes to it happen under its lock.
        synchronized (server.seed) {
            server.seed.watch(SN).isOnline = 0;
        }
        // The same mode is confirmed again, now with the watch offline. The spinner must close
        // with the failure text.
        screen.findViewById(R.id.confirm_btn).performClick();
        Dialog again = spinner();
        passCountdownTo(screen.getString(R.string.instruction_issued_fail));
        assertFalse(again.isShowing());
        synchronized (server.seed) {
            // The command sent while offline is recorded with retCode "1".
            assertEquals("1", lastCommand(SN).retCode);
        }
    }

    /** the watch goes offline: the popup leads to the repair, which brings the watch back online */
    @Test
    public void offlineWatchsPopupLeadsToItsRepair() {
        LocationModeActivity screen = openLocationMode();
        server.bizCalls.watchOffline(SN);
        // The popup follows the server's offline call. Each try moves the main looper on a second
        // so that delayed posts run. The field stays null until the popup is first made.
        waitFor(() -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            PopupWindow popup = ReflectionHelpers.getField(screen, "mRepairPopup");
            return popup != null && popup.isShowing();
        });
        PopupWindow popup = ReflectionHelpers.getField(screen, "mRepairPopup");
        popup.getContentView().findViewById(R.id.device_repair_layout).performClick();
        // Tapping the repair row closes the popup before the repair screen opens.
        assertFalse(popup.isShowing());

        InternetRepairActivity repair = next(screen, InternetRepairActivity.class);
        repair.findViewById(R.id.btn_internet_repair).performClick();
        // The toast comes when the command is sent, before the watch answers.
        waitForToast(repair.getString(R.string.instruction_has_been_issued));
        TextView state = (TextView) repair.findViewById(R.id.tv_internet_repair);
        waitFor(() -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            return repair.getString(R.string.repair_succ).equals(state.getText().toString());
        });
        synchronized (server.seed) {
            assertEquals(1, server.seed.watch(SN).isOnline);
            // The repair command is the last one the platform got, and it carries this number.
            assertEquals("watch_repair_network", lastCommand(SN).command);
            assertEquals("13900000001", lastCommand(SN).content);
        }
        // After a success, the same button closes the screen, and the popup must not come back.
        repair.findViewById(R.id.btn_internet_repair).performClick();
        assertTrue(repair.isFinishing());
        assertFalse(popup.isShowing());
    }

    /** a watch that needs a restart: the network repair fails after its countdown, and the restart brings it back */
    @Test
    public void failedRepairLeadsToARestart() {
        // This is set before the screen opens, so the first repair already meets a watch that
        // needs a restart.
        server.bizCalls.watchNeedsRestart(SN);
        InternetRepairActivity repair = openAs(ADMIN, ADMIN_PWD, InternetRepairActivity.class, new Intent());
        TextView state = (TextView) repair.findViewById(R.id.tv_internet_repair);
        repair.findViewById(R.id.btn_internet_repair).performClick();
        passRepairCountdown(repair);
        // When the countdown ends without the watch online, the fail text and the fail layout with
        // the restart button are shown.
        assertEquals(repair.getString(R.string.repair_fail), state.getText().toString());
        assertEquals(View.VISIBLE, repair.findViewById(R.id.repair_fail_layout).getVisibility());
        synchronized (server.seed) {
            assertEquals(0, server.seed.watch(SN).isOnline);
        }

        // The restart button sits in the fail layout shown above.
        repair.findViewById(R.id.restart_device_btn).performClick();
        passRepairCountdown(repair);
        assertEquals(repair.getString(R.string.repair_succ), state.getText().toString());
        synchronized (server.seed) {
            assertEquals("watch_restart", lastCommand(SN).command);
            assertEquals(1, server.seed.watch(SN).isOnline);
        }
    }

    /** cancelling a repair while it counts down closes the screen, and its countdown stops with it */
    @Test
    public void cancelledRepairStopsItsCountdown() {
        signIn(openLogin(), ADMIN, ADMIN_PWD);
        // The controller is kept so the screen can be taken through destroy below.
        ActivityController<InternetRepairActivity> opened = Robolectric.buildActivity(InternetRepairActivity.class).setup();
        InternetRepairActivity repair = opened.get();
        TextView state = (TextView) repair.findViewById(R.id.tv_internet_repair);
        TextView button = (TextView) repair.findViewById(R.id.btn_internet_repair);
        button.performClick();
        // The button reads cancel only while the countdown runs. The second tap cancels it.
        waitFor(() -> repair.getString(R.string.cancel).equals(button.getText().toString()));
        button.performClick();
        assertTrue(repair.isFinishing());
        // Destroy runs the screen's teardown, where the countdown has to stop.
        opened.pause().stop().destroy();
        String left = state.getText().toString();
        // Three seconds of looper time leave the state text unchanged, so nothing still ticks
        // after destroy.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(left, state.getText().toString());
    }

    /** waits for the repair's countdown to start (its button turns to cancel), lets it run out and the check answer */
    private static void passRepairCountdown(InternetRepairActivity repair) {
        TextView button = (TextView) repair.findViewById(R.id.btn_internet_repair);
        // This first wait matters. Without it, the loop below could see the text from before the
        // start and return at once.
        waitFor(() -> repair.getString(R.string.cancel).equals(button.getText().toString()));
        waitFor(() -> {
            // Each try moves the main looper one second until the button leaves cancel, meaning
            // the countdown and its check are over.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            return !repair.getString(R.string.cancel).equals(button.getText().toString());
        });
    }

    /** the spinner a command shows (its broadcast comes through the main looper) */
    private static Dialog spinner() {
        // The latest dialog may be an older one. Only a showing MyProgressDialog counts as the
        // command's spinner.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MyProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }
}
