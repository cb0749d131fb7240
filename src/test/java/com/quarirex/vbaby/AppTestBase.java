package com.quarirex.vbaby;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.quarirex.vbaby.activity.LoginActivity;
import com.quarirex.vbaby.activity.MainActivity;
import com.quarirex.vbaby.database.MsgDBOper;
import com.quarirex.vbaby.database.TalkBackDBOper;
import com.quarirex.vbaby.entity.CurDeviceInfo;
import com.quarirex.vbaby.pushmsg.PushMessageManager;
import com.quarirex.vbaby.entity.UserBean;
import com.quarirex.vbaby.networkmanager.NetWorkManager;
import com.quarirex.vbaby.service.DataCenterService;
import com.quarirex.vbaby.utils.ConfigurationData;
import com.quarirex.vbaby.utils.mediautils.DownladManager;
import com.torteren.datacenter.msgdistribute.MsgDistribute;
import com.torteren.datacenter.network.NetworkCenter;
import com.txtws.lvmeng.R;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import watchplatform.PlatformServer;
import watchplatform.Seed;

/**
 * What the app's tests share: the platform stand-in on this machine with the app's setting pointing at it, the
 * app's DataCenterService created as the host would create it, sign-in through LoginActivity, and a bounded wait.
 * Robolectric keeps one class loader for the whole run, so the session and UserBean are cleared after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /** the seeded admin of watch W000000000001, and an account with no watch */
    protected static final String ADMIN = "13800000001", ADMIN_PWD = "123456";
    protected static final String NO_WATCH = "13800000003", NO_WATCH_PWD = "112233";
    /** the seeded guardian (not admin) of watch W000000000001 */
    protected static final String GUARDIAN = "13800000002", GUARDIAN_PWD = "654321";
    protected static final String SN = "W000000000001";
    /** a seeded watch with no guardian */
    protected static final String SN2 = "W000000000002";

    protected PlatformServer server;
    protected Application app;

    @Before
    public void startPlatform() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        freshProcess();
        server = PlatformServer.start(PlatformServer.SEED);
        server.writeAppConfig();
    }

    /**
     * as a new start of the app: Robolectric keeps the app's singletons for the whole run, so the push listeners of
     * earlier tests' services, the dialogs they left waiting, the watch list, and the databases and downloader holding
     * earlier tests' contexts are let go
     */
    private static void freshProcess() {
        ((List<?>) ReflectionHelpers.getField(MsgDistribute.getInstance(), "listenerList")).clear();
        ReflectionHelpers.setStaticField(MsgDBOper.class, "dbOper", null);
        ReflectionHelpers.setStaticField(TalkBackDBOper.class, "dbOper", null);
        ReflectionHelpers.setStaticField(DownladManager.class, "instance", null);
        ReflectionHelpers.setStaticField(PushMessageManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(CurDeviceInfo.class, "curDeviceInfo", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void stopPlatform() {
        signOut();
        server.stop();
        // the phone's connection closes with the platform: its error is dealt with now, not in the next test's start
        NetworkCenter center = ReflectionHelpers.getStaticField(NetworkCenter.class, "sNetworkCenter");
        if (center != null) {
            waitFor(() -> !ReflectionHelpers.<Boolean>getField(center, "mOnLine"));
            shadowOf(getMainLooper()).idle();
        }
    }

    /** logs the signed-in user out, as the app's exit does, and forgets them */
    protected void signOut() {
        int userId = UserBean.getInstance().userId;
        PlatformServer.Session session = server.session(userId);
        if (session != null && session.online) {
            NetWorkManager.getInstance().requestLoginOut(app);
            waitFor(() -> !session.online);
        }
        UserBean.getInstance().userId = 0;
        UserBean.getInstance().sn = null;
    }

    /** creates the DataCenterService the activity started, as the host does */
    protected static void createStartedService(Activity activity) {
        Intent service = shadowOf(activity).getNextStartedService();
        assertNotNull("service started", service);
        Robolectric.buildService(DataCenterService.class, service).create();
    }

    /** LoginActivity past its splash, its service running */
    protected LoginActivity openLogin() {
        ConfigurationData.saveSpDataBoolean(app, "if_show_guid", false);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        createStartedService(login);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        return login;
    }

    /** types the account and password and taps log in; answers the screen LoginActivity goes on to */
    protected Intent signIn(LoginActivity login, String account, String password) {
        tapLogIn(login, account, password);
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity();
    }

    /** the same for a sign-in that fails: answers the toast it shows */
    protected String signInRefused(LoginActivity login, String account, String password) {
        int toasts = ShadowToast.shownToastCount();
        tapLogIn(login, account, password);
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertNull(shadowOf(login).peekNextStartedActivity());
        return ShadowToast.getTextOfLatestToast();
    }

    private static void tapLogIn(LoginActivity login, String account, String password) {
        ((EditText) login.findViewById(R.id.login_account_et)).setText(account);
        ((EditText) login.findViewById(R.id.login_password_et)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
    }

    /** the activity this one started, built from its intent */
    protected static <T extends Activity> T next(Activity from, Class<T> cls) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** the record button pressed keeps the screen awake; a touch the system cancels (a call comes in) lets it sleep */
    protected static void assertCancelledRecordingLetsTheScreenSleep(Activity screen, View record) {
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        PowerManager.WakeLock wakeLock = ReflectionHelpers.getField(screen, "wakeLock");
        assertTrue(wakeLock.isHeld());
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 10, 10, 0));
        assertFalse(wakeLock.isHeld());
    }

    protected static void waitFor(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** signs in through LoginActivity, then opens the screen from the intent as the app would */
    protected <T extends Activity> T openAs(String account, String password, Class<T> cls, Intent intent) {
        signIn(openLogin(), account, password);
        return Robolectric.buildActivity(cls, intent.setClass(app, cls)).setup().get();
    }

    /** signs in and opens the home screen, once its loadDeviceInfo has stored the user's role (SPUtils "isAdmin") */
    protected MainActivity openMain(String account, String password) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, signIn(openLogin(), account, password))
                .setup().get();
        waitFor(() -> app.getSharedPreferences("share_data", Context.MODE_PRIVATE).contains("isAdmin"));
        return main;
    }

    /** makes the user a guardian of the watch (role 0: its admin) and names its baby */
    protected void guard(String sn, int userId, int role, String nicName) {
        Seed.Guardian g = new Seed.Guardian();
        g.userId = userId;
        g.role = role;
        g.relation_named = "爸爸";
        synchronized (server.seed) {
            server.seed.watch(sn).guardians.add(g);
            server.seed.watch(sn).nicName = nicName;
        }
    }

    /** the last command the platform recorded for the watch, or null */
    protected Seed.Command lastCommand(String sn) {
        synchronized (server.seed) {
            List<Seed.Command> sent = server.seed.watch(sn).commands;
            return sent.isEmpty() ? null : sent.get(sent.size() - 1);
        }
    }

    /** lets a command's countdown (CommandCountdown, 15 x 1 s) run out and waits for the toast it ends with */
    protected static void passCountdownTo(String toast) {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(16));
        waitForToast(toast);
    }

    protected static void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }
}
