package com.quarirex.vbaby.activity;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.txtws.lvmeng.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ExpelMosquitoActivityTest extends SettingsScreens {

    /** from the home grid: battery and usable time, the admin turns the repeller on, the next opening shows it */
    @Test
    public void repellerComesBackOn() {
        MainActivity main = openMain(ADMIN, ADMIN_PWD);
        ExpelMosquitoActivity expel = open(main, R.id.mosquito_tv, ExpelMosquitoActivity.class);
        // The battery level and the usable time come from the platform, so both wait for it.
        waitFor(() -> "80%".equals(text(expel, R.id.power_tv)));
        assertEquals(expel.getString(R.string.expel_use_time, "约38小时"), text(expel, R.id.expel_close_hint_tv));
        // The repeller starts out off, with the off choice ticked.
        waitFor(() -> image(expel, R.id.expel_close_iv) == R.drawable.expel_chkbox_on);
        expel.findViewById(R.id.expel_open_layout).performClick();
        // The toast only shows once the platform accepted the command, and the seed is checked
        // after it.
        waitFor(() -> expel.getString(R.string.instruction_has_been_issued).equals(ShadowToast.getTextOfLatestToast()));
        synchronized (server.seed) {
            assertEquals(1, server.seed.watch(SN).expelOpenflag);
        }

        // A fresh screen reads the state from the platform, so the on state is shown as kept.
        ExpelMosquitoActivity again = Robolectric.buildActivity(ExpelMosquitoActivity.class).setup().get();
        waitFor(() -> image(again, R.id.expel_open_iv) == R.drawable.expel_chkbox_on);
        assertEquals(View.VISIBLE, again.findViewById(R.id.expel_open_hint_tv).getVisibility());
    }
}
