package com.quarirex.vbaby.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.txtws.lvmeng.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import watchplatform.Seed;

public class TerminalSetActivityTest extends SettingsScreens {

    /** the watch runs an older firmware: the hub says so and opens the newest one's notes */
    @Test
    public void newFirmwareOpensItsNotes() {
        TerminalSetActivity hub = hub(ADMIN, ADMIN_PWD);
        // The hub learns of newer firmware asynchronously, so this waits for the label rather than
        // reading it at once.
        waitFor(() -> hub.getString(R.string.find_new_verson).equals(text(hub, R.id.terminal_version_tv)));
        TerminalVersionActivity notes = open(hub, R.id.terminal_version_rl, TerminalVersionActivity.class);
        // The notes page loads the seed's upgradeContent as data, and it must match exactly.
        String html = shadowOf((WebView) notes.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        synchronized (server.seed) {
            assertEquals(server.seed.watch(SN).firmware.upgradeContent, html);
        }
    }

    /** the pick-up switch goes to the watch and comes back on the next opening; sync re-issues every setting */
    @Test
    public void pickUpSwitchIsSavedAndSyncReissuesTheSettings() {
        TerminalSetActivity hub = hub(ADMIN, ADMIN_PWD);
        // With rwatchstatus 1 in the seed the switch shows the close icon. After the tap it is 0,
        // and a later opening shows the open icon.
        waitFor(() -> image(hub, R.id.pick_device_switch_iv) == R.drawable.ic_stealth_time_close);
        tapCommand(hub, R.id.pick_device_switch_iv);
        synchronized (server.seed) {
            assertEquals(0, server.seed.watch(SN).rwatchstatus);
            assertEquals("watch_pickwatch", lastCommand(SN).command);
        }

        // A second hub built with no extras has to read the switch back from the platform.
        TerminalSetActivity again = Robolectric.buildActivity(TerminalSetActivity.class).setup().get();
        waitFor(() -> image(again, R.id.pick_device_switch_iv) == R.drawable.ic_stealth_time_open);
        // Sync issues seven commands. Counting them from here keeps commands sent before the sync
        // out of the total.
        int sent = sentCommands();
        again.findViewById(R.id.sync_data_to_terminal_btn).performClick();
        waitFor(() -> sentCommands() == sent + 7);
        assertEquals("watch_pickwatch", lastCommand(SN).command);
        // The re-issued pick-up command carries the saved 0, not the seed's original value.
        assertEquals("0", lastCommand(SN).content);
    }

    /** a guardian sees the hint and may change none of the watch's settings */
    @Test
    public void guardianIsRefused() {
        TerminalSetActivity hub = hub(GUARDIAN, GUARDIAN_PWD);
        String refused = hub.getString(R.string.non_admin_cannot_edit);
        assertEquals(View.VISIBLE, hub.findViewById(R.id.unadmin_hint_tv).getVisibility());
        hub.findViewById(R.id.pick_device_switch_iv).performClick();
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        // The reset between taps makes each assertion see its own tap's toast, not the one before.
        ShadowToast.reset();
        hub.findViewById(R.id.sync_data_to_terminal_btn).performClick();
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        ListenSetActivity listen = open(hub, R.id.listen_set_rl, ListenSetActivity.class);
        listen.findViewById(R.id.guardian_listen_ll).performClick();
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        // Both statuses keep their seeded 1, and no watch_pickwatch was ever recorded.
        synchronized (server.seed) {
            assertEquals(1, server.seed.watch(SN).rwatchstatus);
            assertEquals(1, server.seed.watch(SN).listenstatus);
            for (Seed.Command sent : server.seed.watch(SN).commands) {
                assertNotEquals("neither the switch nor a sync", "watch_pickwatch", sent.command);
            }
        }
    }
}
