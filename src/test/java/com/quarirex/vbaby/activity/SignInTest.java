package com.quarirex.vbaby.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import com.quarirex.vbaby.AppTestBase;
import com.quarirex.vbaby.entity.UserBean;
import com.quarirex.vbaby.service.DataCenterService;
import com.quarirex.vbaby.utils.ConfigurationData;
import com.txtws.lvmeng.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import watchplatform.PlatformServer;

public class SignInTest extends AppTestBase {

    @Test
    public void accountWithWatchOpensMainAndListensForPushes() {
        Intent next = signIn(openLogin(), ADMIN, ADMIN_PWD);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The seeded admin account: user 10001 with watch W000000000001.
        assertEquals(10001, UserBean.getInstance().userId);
        assertEquals("W000000000001", UserBean.getInstance().sn);

        // the watch's recording has ended: the service's passive-message listener tells the screens
        assertTrue(server.push(10001, 30, "{\"command\":\"watch_record_end\",\"details\":\"{}\"}"));
        waitFor(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "LvMeng_action_sound_record".equals(i.getAction())));
    }

    /** a phone with Wi-Fi and no mobile radio: after its connection drops, the service signs in again */
    @Test
    public void droppedConnectionSignsInAgainOnAPhoneWithoutMobileRadio() {
        signIn(openLogin(), ADMIN, ADMIN_PWD);
        // Mobile info is removed and Wi-Fi is set connected and active, so the service has to
        // reconnect over Wi-Fi alone.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        // Taken before the drop; the wait below is on this session's own online flag.
        PlatformServer.Session session = server.session(10001);
        server.dropConnection(10001);
        // The drop takes effect at once, before the service reacts.
        assertFalse(session.online);
        waitFor(() -> session.online);
    }

    @Test
    public void accountWithoutWatchOpensBindDevice() {
        Intent next = signIn(openLogin(), NO_WATCH, NO_WATCH_PWD);
        assertEquals(LoginBindDeviceActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(10003, next.getIntExtra("user_id", 0));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        assertEquals("用户名或密码错误", signInRefused(openLogin(), ADMIN, "000000"));
    }

    @Test
    public void emptyFieldsShowTheirHints() {
        LoginActivity login = openLogin();
        EditText account = login.findViewById(R.id.login_account_et);
        EditText password = login.findViewById(R.id.login_password_et);
        // Both empty, then only the account empty, then only the password empty: each case has its
        // own hint.
        login.findViewById(R.id.login_btn).performClick();
        assertEquals(login.getString(R.string.account_pwd_is_empty), ShadowToast.getTextOfLatestToast());
        password.setText(ADMIN_PWD);
        login.findViewById(R.id.login_btn).performClick();
        assertEquals(login.getString(R.string.account_is_empty), ShadowToast.getTextOfLatestToast());
        account.setText(ADMIN);
        password.setText("");
        login.findViewById(R.id.login_btn).performClick();
        assertEquals(login.getString(R.string.password_is_empty), ShadowToast.getTextOfLatestToast());
        // No session means none of the refused taps reached the platform.
        assertNull(server.session(10001));
    }

    @Test
    public void savedCredentialsSignInAtTheNextStartAndClearedOnesDoNot() {
        signIn(openLogin(), ADMIN, ADMIN_PWD);
        // Signing out keeps the saved credentials, so the next start signs in with no typing.
        signOut();
        LoginActivity again = startAgain();
        waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertEquals(10001, UserBean.getInstance().userId);

        // logged out as the app's exit does: auto sign-in off, the account still filled in
        signOut();
        // Written under the app's own key spelling; another spelling would not turn auto sign-in
        // off.
        ConfigurationData.saveSpDataBoolean(app, "if_aouto_login", false);
        // Login requests counted before the start; the count must not change.
        long requests = loginRequests();
        LoginActivity third = startAgain();
        assertNull(shadowOf(third).peekNextStartedActivity());
        assertEquals(requests, loginRequests());
        assertEquals(ADMIN, ((EditText) third.findViewById(R.id.login_account_et)).getText().toString());
    }

    /** LoginActivity started again (its service already running), past its splash */
    private static LoginActivity startAgain() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Two seconds of main-looper time to get past the splash.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        return login;
    }

    /**
     * Each sign-in attempt is sent as a PHONE_LOGIN_ACTION broadcast.
     */
    private long loginRequests() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> DataCenterService.PHONE_LOGIN_ACTION.equals(i.getAction())).count();
    }
}
