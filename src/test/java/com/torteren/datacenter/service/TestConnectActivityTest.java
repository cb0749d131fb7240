package com.torteren.datacenter.service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.EditText;

import com.torteren.datacenter.entity.PublicEnum;
import com.torteren.datacenter.msgdistribute.MsgDefine;
import com.torteren.datacenter.msgdistribute.MsgDistribute;
import com.torteren.datacenter.msgdistribute.MsgInfo;
import com.torteren.datacenter.msgdistribute.ReceiveMessageListener;
import com.torteren.datacenter.network.SocketManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import watchplatform.PlatformServer;

/**
 * The test-connect screen against the platform stand-in: check-in, session login, heartbeat, push, logout.
 * NetworkCenter and SocketManager are singletons that outlive a test in Robolectric's shared sandbox,
 * so every test ends with the session logged out.
 */
@RunWith(RobolectricTestRunner.class)
public class TestConnectActivityTest {
    private static final int USER_ID = 10001;

    private PlatformServer server;
    private TestConnectActivity activity;
    private final List<Integer> loginResults = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        server = PlatformServer.start(PlatformServer.SEED);
        // The config is written before the activity is built, so the app starts with this server's
        // settings.
        server.writeAppConfig();
        activity = Robolectric.buildActivity(TestConnectActivity.class).setup().get();
        // Robolectric does not run a service the activity starts, so the test builds it from that
        // intent and creates it.
        Robolectric.buildService(DataCenterService.class, shadowOf(activity).getNextStartedService()).create();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each login broadcast records its user id; a broadcast without the extra records
                // 0.
                loginResults.add(intent.getIntExtra(DataCenterService.USERID, 0));
            }
        }, new IntentFilter(DataCenterService.PHONE_LOGIN_SUCC_ACTION));
    }

    @After
    public void tearDown() {
        PlatformServer.Session session = server.session(USER_ID);
        // logOut reads server.session(USER_ID).online, so it is called only when a session exists
        // and is still online.
        if (session != null && session.online) {
            logOut();
        }
        // The server is stopped last, so the logout above can still reach it.
        server.stop();
    }

    @Test
    public void logsInWithRightPasswordAndFailsWithWrongOne() {
        assertEquals(USER_ID, logIn("13800000001", "123456"));
        // The wrong password comes back as -1, tried on the same activity right after a good
        // login.
        assertEquals(-1, logIn("13800000001", "000000"));
    }

    @Test
    public void sessionBeatsReceivesPushOfItsTypeAndEndsOnLogout() {
        assertEquals(USER_ID, logIn("13800000001", "123456"));
        PlatformServer.Session session = server.session(USER_ID);
        // At least one heartbeat must reach the server before the push is sent.
        waitFor(() -> session.heartbeats > 0);

        List<MsgInfo> box = new ArrayList<>();
        List<MsgInfo> other = new ArrayList<>();
        ReceiveMessageListener boxListener = listener(MsgDefine.MSG_TYPE_MSGBOX, box);
        // The listener for another type must not get the message-box push.
        ReceiveMessageListener otherListener = listener(MsgDefine.MSG_TYPE_FRIENDREQUEST, other);
        MsgDistribute.getInstance().registerMsgListen(boxListener);
        MsgDistribute.getInstance().registerMsgListen(otherListener);
        try {
            assertTrue(server.push(USER_ID, MsgDefine.MSG_TYPE_MSGBOX, "{\"text\":\"你好\"}"));
            waitFor(() -> !box.isEmpty());
            assertEquals("{\"text\":\"你好\"}", box.get(0).content);
            assertTrue(other.isEmpty());
        } finally {
            // MsgDistribute is a singleton, so a listener left registered would receive later
            // tests' pushes.
            MsgDistribute.getInstance().unregisterMsgListen(boxListener);
            MsgDistribute.getInstance().unregisterMsgListen(otherListener);
        }

        logOut();
        assertTrue(session.loggedOut);
        assertFalse(session.online);
    }

    @Test
    public void listenerLeavingOnItsPushLetsTheNextListenerReceiveIt() {
        assertEquals(USER_ID, logIn("13800000001", "123456"));
        List<MsgInfo> box = new ArrayList<>();
        ReceiveMessageListener once = new ReceiveMessageListener(MsgDefine.MSG_TYPE_MSGBOX) {
            @Override
            public void receive(MsgInfo msg) {
                // The listener removes itself while the push is being delivered. The next listener
                // must still get it.
                MsgDistribute.getInstance().unregisterMsgListen(this);
            }
        };
        ReceiveMessageListener boxListener = listener(MsgDefine.MSG_TYPE_MSGBOX, box);
        MsgDistribute.getInstance().registerMsgListen(once);
        MsgDistribute.getInstance().registerMsgListen(boxListener);
        try {
            assertTrue(server.push(USER_ID, MsgDefine.MSG_TYPE_MSGBOX, "{\"text\":\"你好\"}"));
            waitFor(() -> !box.isEmpty());
            assertEquals("{\"text\":\"你好\"}", box.get(0).content);
        } finally {
            // once has normally left already. Removing it again here covers a run where the push
            // never arrived.
            MsgDistribute.getInstance().unregisterMsgListen(once);
            MsgDistribute.getInstance().unregisterMsgListen(boxListener);
        }
    }

    private int logIn(String account, String password) {
        // The list is cleared first, so the result read below belongs to this click and not an
        // earlier login.
        loginResults.clear();
        ((EditText) activity.findViewById(R.id.et_userid)).setText(account);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        activity.findViewById(R.id.btn_login).performClick();
        waitFor(() -> !loginResults.isEmpty());
        return loginResults.get(0);
    }

    private void logOut() {
        activity.sendBroadcast(new Intent(DataCenterService.PHONE_LOGOUT_ACTION));
        // The wait also requires the client socket to be back to CON_NONE, because SocketManager
        // outlives the test.
        waitFor(() -> !server.session(USER_ID).online
                && SocketManager.getInstance().getConnectState() == PublicEnum.CONNECT_STATE.CON_NONE);
    }

    private static ReceiveMessageListener listener(int type, List<MsgInfo> into) {
        return new ReceiveMessageListener(type) {
            @Override
            public void receive(MsgInfo msg) {
                into.add(msg);
            }
        };
    }

    /**
     * This polls for up to 10 s, idling the main looper between checks so posted broadcasts and
     * handlers run. A condition that is already true returns at once, without idling.
     */
    private static void waitFor(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
