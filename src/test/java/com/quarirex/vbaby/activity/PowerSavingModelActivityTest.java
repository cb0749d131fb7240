package com.quarirex.vbaby.activity;

import static org.junit.Assert.assertEquals;

import com.txtws.lvmeng.R;

import org.junit.Test;

import watchplatform.Seed;

public class PowerSavingModelActivityTest extends SettingsScreens {

    /** the admin turns power saving on for the night: the watch gets it and the next opening shows it */
    @Test
    public void powerSavingComesBack() {
        TerminalSetActivity hub = hub(ADMIN, ADMIN_PWD);
        PowerSavingModelActivity power = open(hub, R.id.power_model_set_rl, PowerSavingModelActivity.class);
        // waits for the saved settings to show before editing them
        waitFor(() -> "22:00".equals(text(power, R.id.begintime_tv)));
        power.findViewById(R.id.switch_iv).performClick();
        pickTime(power, R.id.begintime_tv, "21", "30");
        pickTime(power, R.id.endtime_tv, "06", "30");
        tapCommand(power, R.id.save_btn);
        synchronized (server.seed) {
            Seed.PowerMode mode = server.seed.watch(SN).powerMode;
            // the switch turned on is stored as 1, with the two picked times
            assertEquals("1 21:30 06:30", mode.switchon + " " + mode.begintime + " " + mode.endtime);
            assertEquals("watch_power_saving", lastCommand(SN).command);
        }

        // opened again from the hub, the screen must show what the server now holds
        PowerSavingModelActivity again = open(hub, R.id.power_model_set_rl, PowerSavingModelActivity.class);
        waitFor(() -> "21:30".equals(text(again, R.id.begintime_tv)));
        assertEquals("06:30", text(again, R.id.endtime_tv));
        assertEquals(R.drawable.ic_stealth_time_open, image(again, R.id.switch_iv));
    }
}
