package com.quarirex.vbaby.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.quarirex.vbaby.AppTestBase;
import com.quarirex.vbaby.utils.ConfigurationData;
import com.txtws.lvmeng.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import watchplatform.PlatformServer;

/** the same account signs in on another phone: this one is told (push type 1) and may sign in again */
public class SignedInElsewhereTest extends AppTestBase {

    /** the home screen after a sign-in through LoginActivity */
    private ActivityController<MainActivity> openHome() {
        // The guide is turned off so the login screen goes straight on after its splash.
        ConfigurationData.saveSpDataBoolean(app, "if_show_guid", false);
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        // The service the login screen started is created here, so it can hold the session the
        // pushes arrive on.
        createStartedService(login.get());
        // Two seconds of main-looper time to get past the splash.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent intent = signIn(login.get(), ADMIN, ADMIN_PWD);
        login.pause().stop().destroy(); // it finished itself
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** the dialog on the home screen; "sign in again" goes back to LoginActivity, which signs in by itself */
    @Test
    public void signInAgainFromTheDialog() throws Exception {
        ActivityController<MainActivity> main = openHome();
        PlatformServer.Session first = server.session(10001);

        // The other phone's session replaces this one's on the platform.
        PlatformServer.Session other = server.signInElsewhere(ADMIN);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString().contains("在其他手机登录"));
        assertEquals("重新登录", ((TextView) dialog.findViewById(R.id.dialog_ok_btn)).getText().toString());
        assertEquals("退出", ((TextView) dialog.findViewById(R.id.dialog_cancel_btn)).getText().toString());
        // The first session is offline and the platform now holds only the other phone's.
        assertFalse(first.online);
        assertTrue(other != first && server.session(10001) == other);

        dialog.findViewById(R.id.dialog_ok_btn).performClick();
        // "Sign in again" starts LoginActivity and finishes the home screen.
        Intent again = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), again.getComponent().getClassName());
        assertTrue(main.get().isFinishing());
        // The home screen is destroyed before the login screen is built again, as it finished
        // itself.
        main.pause().stop().destroy();
        Robolectric.buildActivity(LoginActivity.class, again).setup();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The new session must be the one this phone created, not the other phone's.
        waitFor(() -> server.session(10001) != other && server.session(10001).online);
    }

    /** with a screen over the home screen, that screen shows the dialog, not the home screen behind it */
    @Test
    public void theScreenOnTopShowsTheDialog() throws Exception {
        ActivityController<MainActivity> main = openHome();
        // Paused and stopped, so the home screen is behind the screen on top.
        main.pause().stop();
        DrivedWayActivity way = Robolectric.buildActivity(DrivedWayActivity.class).setup().get();
        server.signInElsewhere(ADMIN);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.dialog_ok_btn).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(way).getNextStartedActivity().getComponent().getClassName());
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog()); // none waits on the home screen
        // The home screen starts nothing of its own.
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }
}
