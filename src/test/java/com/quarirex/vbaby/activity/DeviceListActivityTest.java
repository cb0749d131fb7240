package com.quarirex.vbaby.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.quarirex.vbaby.database.MsgDBOper;
import com.quarirex.vbaby.entity.UserBean;
import com.quarirex.vbaby.utils.Constant;
import com.txtws.lvmeng.R;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** the watch list: add a watch, switch to one, unbind one; and the pushes binding and unbinding cause */
public class DeviceListActivityTest extends WatchBindingTestBase {

    /**
     * The list counts as loaded once it has a row.
     */
    private DeviceListActivity openList() {
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        waitFor(() -> list(list).getAdapter().getCount() > 0);
        return list;
    }

    private static ListView list(DeviceListActivity list) {
        return (ListView) list.findViewById(R.id.id_swipelistview);
    }

    /** the row of the watch with this baby's name, as the list shows it */
    private static View row(DeviceListActivity list, String nicName) {
        ListView lv = list(list);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Rows are built straight from the adapter, so a row is found even when it is scrolled
            // off screen.
            View row = lv.getAdapter().getView(i, null, lv);
            if (nicName.equals(((TextView) row.findViewById(R.id.relation_tv)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + nicName);
    }

    /** swipes the row open and taps unbind, ticking "restore" if asked, and confirms */
    private static void unbind(DeviceListActivity list, String nicName, boolean restore) {
        row(list, nicName).findViewById(R.id.item_unbind).performClick();
        if (restore) {
            ((CheckBox) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.cbox)).setChecked(true);
        }
        tapDialogOk();
    }


    @Test
    public void addAnotherWatchWhileSignedIn() {
        signIn(openLogin(), ADMIN, ADMIN_PWD);
        ActivityController<DeviceListActivity> controller = Robolectric.buildActivity(DeviceListActivity.class).setup();
        DeviceListActivity list = controller.get();
        waitFor(() -> list(list).getAdapter().getCount() == 1);
        list.findViewById(R.id.add_device_btn).performClick();
        BindDeviceActivity bind = next(list, BindDeviceActivity.class);
        VerifyIdentityActivity verify = typeImei(bind, "860000000000002", VerifyIdentityActivity.class);
        typeCode(verify, server.bizCalls.watchCode("860000000000002"));
        EntryDeviceDetailActivity profile = next(verify, EntryDeviceDetailActivity.class);
        waitFor(() -> "13900000002".equals(text(profile, R.id.device_phone_tv)));
        editField(profile, R.id.name_tv, "二宝");
        profile.findViewById(R.id.bind_device_btn).performClick();
        waitFor(profile::isFinishing);

        // Binding a second watch keeps the current watch unchanged.
        assertEquals(SN, UserBean.getInstance().sn);
        // The list is only read again on resume, so pause and resume stand in for coming back from
        // the binding screens.
        controller.pause().resume();
        waitFor(() -> list(list).getAdapter().getCount() == 2);
        assertEquals("13900000002", ((TextView) row(list, "二宝").findViewById(R.id.imei_tv)).getText().toString());
        synchronized (server.seed) {
            // The user who binds the watch is its admin, with role 0.
            assertEquals(0, server.seed.watch(SN2).guardian(10001).role);
            assertEquals("二宝", server.seed.watch(SN2).nicName);
        }
    }

    /** switching shows the other watch at home; unbinding as admin frees the watch for all; the last one gone, bind */
    @Test
    public void switchAndUnbindAsAdmin() {
        guard(SN2, 10001, 0, "二宝");
        Intent home = signIn(openLogin(), ADMIN, ADMIN_PWD);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        // A separate UserBean keyed to the first watch lets that watch's stored messages be
        // queried after switching away. ReflectionHelpers reaches the constructor even where it
        // isn't public.
        UserBean w1 = ReflectionHelpers.callConstructor(UserBean.class);
        w1.userId = 10001;
        w1.sn = SN;
        // The first watch must have stored messages before the switch, so that their removal on
        // unbind below means something.
        waitFor(() -> !MsgDBOper.getInstance(app).queryAllMsg(w1).isEmpty());

        DeviceListActivity list = openList();
        row(list, "二宝").findViewById(R.id.mark_tv).performClick();
        waitFor(list::isFinishing);
        assertEquals(SN2, UserBean.getInstance().sn);
        MapView map = (MapView) main.findViewById(R.id.mapview);
        // Sixteen seconds of fake time lets delayed work posted by the home screen run before its
        // map marker is checked.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(16));
        waitFor(() -> !map.getMap().getOverlays().isEmpty()
                && ((Marker) map.getMap().getOverlays().get(0)).getPosition().latitude == 22.5400);

        DeviceListActivity again = openList();
        // The first unbind is not restored, so the guardians are removed but the baby's name "小宝"
        // is kept.
        unbind(again, "小宝", false);
        waitForToast(again.getString(R.string.unbind_success));
        assertTrue(MsgDBOper.getInstance(app).queryAllMsg(w1).isEmpty());
        synchronized (server.seed) {
            assertTrue(server.seed.watch(SN).guardians.isEmpty());
            assertEquals("小宝", server.seed.watch(SN).nicName);
        }
        // The last watch is unbound with restore ticked, which also clears its name. With no watch
        // left, the current sn is null and the user is sent to bind.
        unbind(again, "二宝", true);
        waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        Intent bind = shadowOf(again).getNextStartedActivity();
        assertEquals(BindDeviceActivity.class.getName(), bind.getComponent().getClassName());
        assertEquals(Constant.FLAG_UN_BIND_DEVICE, bind.getFlags());
        assertNull(UserBean.getInstance().sn);
        synchronized (server.seed) {
            assertTrue(server.seed.watch(SN2).guardians.isEmpty());
            assertEquals("", server.seed.watch(SN2).nicName);
        }
    }

    /** a guardian leaves the watch, which keeps its admin */
    @Test
    public void guardianLeavesTheWatch() {
        signIn(openLogin(), GUARDIAN, GUARDIAN_PWD);
        DeviceListActivity list = openList();
        unbind(list, "小宝", false);
        waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        assertEquals(BindDeviceActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        synchronized (server.seed) {
            assertNull(server.seed.watch(SN).guardian(10002));
            assertEquals(0, server.seed.watch(SN).guardian(10001).role);
        }
    }

    /** the admin unbinds the watch on their phone: the guardian is told, and with no watch left goes to bind one */
    @Test
    public void guardianReceivesWatchUnbind() {
        signIn(openLogin(), GUARDIAN, GUARDIAN_PWD);
        DeviceListActivity list = openList();
        Map<String, String> p = new HashMap<>();
        p.put("userId", "10001");
        p.put("sn", SN);
        p.put("type", "1");
        p.put("role", "0");
        p.put("restore", "2");
        // The push is raised by changing the seed, which is shared with the server, so it runs
        // under the seed's lock.
        synchronized (server.seed) {
            server.bizCalls.unBindDevice(p);
        }
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        TextView message = (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_title);
        assertEquals("管理员已解除您与手表小宝的绑定", message.getText().toString());
        tapDialogOk();
        waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        // With no watch left, the guardian goes to LoginBindDeviceActivity, not
        // BindDeviceActivity.
        assertEquals(LoginBindDeviceActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    /** a guardian binds the admin's watch on their phone: the admin is told and may open the watch list */
    @Test
    public void adminReceivesWatchBindDevice() {
        signIn(openLogin(), ADMIN, ADMIN_PWD);
        DeviceListActivity list = openList();
        Map<String, String> p = new HashMap<>();
        p.put("imei", "860000000000001");
        p.put("userId", "10003");
        p.put("role", "1");
        p.put("relation_named", "舅舅");
        synchronized (server.seed) {
            // 10003 is a third user. The admin's dialog text is built from the baby's name and the
            // given relation.
            server.bizCalls.bindDevice(p);
        }
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        TextView message = (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_title);
        assertEquals("小宝舅舅(舅舅)已绑定手表小宝", message.getText().toString());
        tapDialogOk();
        // The watch list is started as soon as OK is tapped, so no wait is needed here.
        assertEquals(DeviceListActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }
}
