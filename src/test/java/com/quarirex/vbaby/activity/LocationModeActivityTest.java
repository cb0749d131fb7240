package com.quarirex.vbaby.activity;

import static org.junit.Assert.assertEquals;

import com.txtws.lvmeng.R;

import org.junit.Test;

public class LocationModeActivityTest extends SettingsScreens {

    /** battery and usable times from the platform; the admin picks precision mode and the next opening shows it */
    @Test
    public void precisionModeComesBack() {
        MainActivity main = openMain(ADMIN, ADMIN_PWD);
        LocationModeActivity mode = open(main, R.id.location_mode_tv, LocationModeActivity.class);
        // Battery and times arrive from the platform, so the test waits for them.
        waitFor(() -> "80%".equals(text(mode, R.id.power_tv)));
        // The usable times are filled into the mode texts' format strings.
        assertEquals(mode.getString(R.string.normal_mode_txt, "约38小时"), text(mode, R.id.normal_mode_tv));
        assertEquals(mode.getString(R.string.preci_mode_txt, "约9小时"), text(mode, R.id.precision_mode_tv));
        assertEquals(R.drawable.expel_chkbox_on, image(mode, R.id.normal_mode_iv));
        mode.findViewById(R.id.precision_mode_layout).performClick();
        tapCommand(mode, R.id.confirm_btn);
        synchronized (server.seed) {
            // Precision mode is stored as curPositionType 2 and sent to the watch as a command.
            assertEquals(2, server.seed.watch(SN).curPositionType);
            assertEquals("watch_positiontype", lastCommand(SN).command);
        }

        // The screen opened again must read the new mode back from the platform.
        LocationModeActivity again = open(main, R.id.location_mode_tv, LocationModeActivity.class);
        waitFor(() -> image(again, R.id.precision_mode_iv) == R.drawable.expel_chkbox_on);
        assertEquals(R.drawable.expel_chkbox_off, image(again, R.id.normal_mode_iv));
    }
}
