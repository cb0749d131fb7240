package com.quarirex.vbaby.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.txtws.lvmeng.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import watchplatform.Seed;

public class RemindSetActivityTest extends SettingsScreens {

    /** add a reminder, edit it, switch it off, delete the seeded one: the watch gets each, the list comes back */
    @Test
    public void remindersAreKeptByThePlatform() {
        TerminalSetActivity hub = hub(ADMIN, ADMIN_PWD);
        RemindSetActivity reminders = open(hub, R.id.remind_set_rl, RemindSetActivity.class);
        ListView list = (ListView) reminders.findViewById(R.id.id_swipelistview);
        // Only the seeded reminder is listed before any change.
        waitFor(() -> list.getAdapter().getCount() == 1);

        EditRemindSetActivity add = open(reminders, R.id.right_btn, EditRemindSetActivity.class);
        pickTime(add, R.id.time_set_tv, "16", "30");
        add.findViewById(R.id.mon_cbox).performClick();
        add.findViewById(R.id.wed_cbox).performClick();
        add.findViewById(R.id.switch_cb).performClick();
        remark(add, "练琴");
        tapCommand(add, R.id.save_btn);
        // The result makes the list reload, so the count rises only after it is handed over.
        closeInto(reminders, add);
        waitFor(() -> list.getAdapter().getCount() == 2);

        // Row 1 is the reminder just added; row 0 is the seeded one.
        list.getAdapter().getView(1, null, list).findViewById(R.id.item_layout).performClick();
        EditRemindSetActivity edit = next(reminders, EditRemindSetActivity.class);
        pickTime(edit, R.id.time_set_tv, "17", "00");
        tapCommand(edit, R.id.save_btn);
        closeInto(reminders, edit);
        waitFor(() -> "17:00".equals(text(list.getAdapter().getView(1, null, list), R.id.time_tv)));

        // Switches the added reminder off, then deletes the seeded one; each tap waits for its
        // command to be sent.
        tapCommand(reminders, list.getAdapter().getView(1, null, list).findViewById(R.id.switch_iv));
        tapCommand(reminders, list.getAdapter().getView(0, null, list).findViewById(R.id.del_btn));
        synchronized (server.seed) {
            assertEquals(1, server.seed.watch(SN).reminds.size());
            Seed.Remind kept = server.seed.watch(SN).reminds.get(0);
            // The edited, switched-off reminder is the only one left; its fields are joined with
            // spaces to compare in one assertion.
            assertEquals("2 17:00 0101111 练琴 2", kept.id + " " + kept.alerttime + " " + kept.alertdate + " " + kept.remark
                    + " " + kept.isopen);
            // Every change reaches the watch as a watch_remind command.
            assertEquals("watch_remind", lastCommand(SN).command);
        }

        ListView again = (ListView) open(hub, R.id.remind_set_rl, RemindSetActivity.class)
                .findViewById(R.id.id_swipelistview);
        waitFor(() -> again.getAdapter().getCount() == 1);
        View row = again.getAdapter().getView(0, null, again);
        assertEquals("17:00 周一,周三 练琴", text(row, R.id.time_tv) + " " + text(row, R.id.week_tv) + " "
                + text(row, R.id.hint_tv));
        assertEquals(R.drawable.ic_stealth_time_close, image(row, R.id.switch_iv));
    }

    /** a reminder needs its words, and the watch keeps at most five */
    @Test
    public void refusesAReminderWithoutWordsAndASixth() {
        TerminalSetActivity hub = hub(ADMIN, ADMIN_PWD);
        RemindSetActivity reminders = open(hub, R.id.remind_set_rl, RemindSetActivity.class);
        waitFor(() -> ((ListView) reminders.findViewById(R.id.id_swipelistview)).getAdapter().getCount() == 1);
        EditRemindSetActivity add = open(reminders, R.id.right_btn, EditRemindSetActivity.class);
        // Saving with no words typed is refused with a toast and nothing is sent.
        add.findViewById(R.id.save_btn).performClick();
        assertEquals(add.getString(R.string.entry_marked_words), ShadowToast.getTextOfLatestToast());

        synchronized (server.seed) {
            // Four more reminders make five with the seeded one, the most the screen allows.
            for (int i = 2; i <= 5; i++) {
                Seed.Remind r = new Seed.Remind();
                r.id = String.valueOf(i);
                server.seed.watch(SN).reminds.add(r);
            }
        }
        // Opened afresh so the list loads all five from the platform.
        RemindSetActivity full = open(hub, R.id.remind_set_rl, RemindSetActivity.class);
        waitFor(() -> ((ListView) full.findViewById(R.id.id_swipelistview)).getAdapter().getCount() == 5);
        full.findViewById(R.id.right_btn).performClick();
        assertEquals(full.getString(R.string.reach_limit_value), ShadowToast.getTextOfLatestToast());
        // At the limit no edit screen is started.
        assertNull(shadowOf(full).getNextStartedActivity());
    }

    /** taps the reminder's words and types them */
    private static void remark(EditRemindSetActivity edit, String words) {
        edit.findViewById(R.id.marked_words_ll).performClick();
        // The words are typed in a dialog, not on the screen itself.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.dialog_edit)).setText(words);
        dialog.findViewById(R.id.dialog_ok_btn).performClick();
    }
}
