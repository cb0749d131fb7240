package com.quarirex.vbaby.activity;

import static org.junit.Assert.assertEquals;

import com.txtws.lvmeng.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ListenSetActivityTest extends SettingsScreens {

    /** the admin lets the guardians listen too; the next opening shows it */
    @Test
    public void listenPermissionComesBack() {
        TerminalSetActivity hub = hub(ADMIN, ADMIN_PWD);
        ListenSetActivity listen = open(hub, R.id.listen_set_rl, ListenSetActivity.class);
        // Opening first shows the platform's current state, with only the admin allowed to listen.
        waitFor(() -> image(listen, R.id.admin_listen_iv) == R.drawable.expel_chkbox_on);
        listen.findViewById(R.id.guardian_listen_ll).performClick();
        waitFor(() -> "设置成功".equals(ShadowToast.getTextOfLatestToast()));
        synchronized (server.seed) {
            // Letting guardians listen is stored on the watch as listenstatus 0.
            assertEquals(0, server.seed.watch(SN).listenstatus);
        }

        // The screen opened again reads the setting back from the platform.
        ListenSetActivity again = open(hub, R.id.listen_set_rl, ListenSetActivity.class);
        waitFor(() -> image(again, R.id.guardian_listen_iv) == R.drawable.expel_chkbox_on);
        assertEquals(R.drawable.expel_chkbox_off, image(again, R.id.admin_listen_iv));
    }
}
