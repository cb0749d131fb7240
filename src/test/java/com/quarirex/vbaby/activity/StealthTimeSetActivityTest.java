package com.quarirex.vbaby.activity;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.txtws.lvmeng.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import watchplatform.Seed;

public class StealthTimeSetActivityTest extends SettingsScreens {

    /** add a weekend period, edit it, switch it off, delete the seeded one: the watch gets each, the list comes back */
    @Test
    public void periodsAreKeptByThePlatform() {
        TerminalSetActivity hub = hub(ADMIN, ADMIN_PWD);
        StealthTimeSetActivity periods = open(hub, R.id.hid_time_rl, StealthTimeSetActivity.class);
        ListView list = (ListView) periods.findViewById(R.id.id_swipelistview);
        // The one period the seed starts with is the only row before anything is added.
        waitFor(() -> list.getAdapter().getCount() == 1);

        EditStealthTimeActivity add = open(periods, R.id.right_btn, EditStealthTimeActivity.class);
        pickTime(add, R.id.start_time_tv, "14", "00");
        pickTime(add, R.id.end_time_tv, "16", "30");
        add.findViewById(R.id.dayoff_rb).performClick();
        add.findViewById(R.id.switch_cb).performClick();
        tapCommand(add, R.id.save_btn);
        closeInto(periods, add);
        // The new period lands after the seeded one, at index 1, which the edit below relies on.
        waitFor(() -> list.getAdapter().getCount() == 2);

        // getView with a null convertView builds a fresh row from the adapter's current data, so
        // rows are fetched again after each change rather than kept.
        list.getAdapter().getView(1, null, list).findViewById(R.id.item_layout).performClick();
        EditStealthTimeActivity edit = next(periods, EditStealthTimeActivity.class);
        pickTime(edit, R.id.end_time_tv, "17", "00");
        tapCommand(edit, R.id.save_btn);
        closeInto(periods, edit);
        waitFor(() -> "14:00-17:00".equals(text(list.getAdapter().getView(1, null, list), R.id.time_tv)));

        tapCommand(periods, list.getAdapter().getView(1, null, list).findViewById(R.id.switch_iv));
        // Switch the added period off first, then delete the seeded row 0, leaving the added
        // period as the only one.
        tapCommand(periods, list.getAdapter().getView(0, null, list).findViewById(R.id.del_btn));
        synchronized (server.seed) {
            assertEquals(1, server.seed.watch(SN).stealthTimes.size());
            Seed.StealthTime kept = server.seed.watch(SN).stealthTimes.get(0);
            // The kept entry is the added one (id 2). The weekend choice is stored as weeks
            // "0111110" and the switched-off state as openflag 2.
            assertEquals("2 0111110 14:00 17:00 2", kept.id + " " + kept.weeks + " " + kept.begintime + " " + kept.endtime
                    + " " + kept.openflag);
            assertEquals("watch_stealthtime", lastCommand(SN).command);
        }

        // A new screen opened from the hub loads the list again, so this row shows what the
        // platform kept.
        ListView again = (ListView) open(hub, R.id.hid_time_rl, StealthTimeSetActivity.class)
                .findViewById(R.id.id_swipelistview);
        waitFor(() -> again.getAdapter().getCount() == 1);
        View row = again.getAdapter().getView(0, null, again);
        assertEquals("14:00-17:00", text(row, R.id.time_tv));
        assertEquals("周六,周日", text(row, R.id.week_tv));
        assertEquals(R.drawable.ic_stealth_time_close, image(row, R.id.switch_iv));
    }

    /** a period must end after it begins and fall on some day */
    @Test
    public void editRefusesAnEmptyPeriod() {
        StealthTimeSetActivity periods = open(hub(ADMIN, ADMIN_PWD), R.id.hid_time_rl, StealthTimeSetActivity.class);
        EditStealthTimeActivity add = open(periods, R.id.right_btn, EditStealthTimeActivity.class);
        // With no day chosen, the cycle toast comes first. The begin/end check only shows once a
        // day is picked.
        add.findViewById(R.id.save_btn).performClick();
        assertEquals(add.getString(R.string.choose_time_cycle), ShadowToast.getTextOfLatestToast());
        add.findViewById(R.id.everyday_rb).performClick();
        pickTime(add, R.id.start_time_tv, "22", "00");
        pickTime(add, R.id.end_time_tv, "21", "00");
        add.findViewById(R.id.save_btn).performClick();
        assertEquals(add.getString(R.string.begintime_less_endting), ShadowToast.getTextOfLatestToast());
        // Neither refused save reached the platform: only the seeded period is there.
        synchronized (server.seed) {
            assertEquals(1, server.seed.watch(SN).stealthTimes.size());
        }
    }
}
