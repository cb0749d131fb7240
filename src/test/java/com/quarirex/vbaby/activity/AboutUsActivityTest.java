package com.quarirex.vbaby.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.quarirex.vbaby.AppTestBase;
import com.quarirex.vbaby.utils.ConfigurationData;
import com.txtws.lvmeng.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import watchplatform.PlatformServer;

public class AboutUsActivityTest extends AppTestBase {

    /** the version, the guide and the hotline; log out ends the session and opens the login screen */
    @Test
    public void showsVersionGuideAndHotlineAndLogsOut() {
        AboutUsActivity about = openAs(ADMIN, ADMIN_PWD, AboutUsActivity.class, new Intent());
        // This is the version name the screen reads from the app.
        assertEquals("1.0", ((TextView) about.findViewById(R.id.app_version_tv)).getText().toString());
        about.findViewById(R.id.function_introduce_tv).performClick();
        assertEquals(GuidActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
        about.findViewById(R.id.kefu_layout).performClick();
        // The hotline asks for a confirmation before it dials.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_ok_btn).performClick();
        Intent dial = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:4000000000", dial.getDataString());

        // The signed-in user's session (user 10001) is taken before logging out, so its state can
        // be watched afterwards.
        PlatformServer.Session session = server.session(10001);
        about.findViewById(R.id.exit_btn).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
        assertTrue(about.isFinishing());
        // The logout reaches the platform asynchronously.
        waitFor(() -> session.loggedOut && !session.online);
        // The default of true makes a missing key fail too. Only a stored false passes.
        assertFalse(ConfigurationData.readSpDataBoolean(app, "if_aouto_login", true));
    }
}
