package com.quarirex.vbaby.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.quarirex.vbaby.AppTestBase;
import com.quarirex.vbaby.activity.MainActivity;
import com.quarirex.vbaby.activity.MsgDetailActivity;
import com.quarirex.vbaby.entity.MsgInfoDetail;
import com.txtws.lvmeng.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import watchplatform.Seed;

/** the alert centre (the middle tab) and a new alert pushed by the platform */
public class MessageFragmentTest extends AppTestBase {

    /** alerts by date; a type chosen from the popup stays chosen when the list reloads after a delete; tap opens one */
    @Test
    public void filterIsKeptAfterADelete() {
        // Three alerts are raised before the main screen opens. With the alert already in the
        // seed, the list must show four.
        server.bizCalls.raiseAlert(SN, "101016", "小宝的手表电量低于20%");
        server.bizCalls.raiseAlert(SN, "101016", "小宝的手表电量低于10%");
        server.bizCalls.raiseAlert(SN, "102005", "小宝走出了学校");
        MainActivity main = openMain(true);
        // This reads the field by its name, so renaming mMessageFragment in MainActivity breaks
        // the lookup.
        MessageFragment tab = ReflectionHelpers.getField(main, "mMessageFragment");
        ListView list = (ListView) tab.getView().findViewById(R.id.listview);
        waitFor(() -> shown(list).size() == 4);
        // These are the date header rows (flag 0), top down: today's row for the alerts raised
        // above, then the seeded alert's date.
        assertEquals(Arrays.asList(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), "2026-01-05"), dates(list));
        synchronized (server.seed) {
            for (Seed.Alert a : server.seed.watch(SN).alerts) {
                // Only alerts of user 10001 are marked fetched, and every one of them is. Alerts
                // of other users stay unfetched.
                assertEquals(a.userId == 10001, a.fetched);
            }
        }

        tab.getView().findViewById(R.id.msg_type_iv).performClick();
        GridView types = (GridView) shadowOf(app).getLatestPopupWindow().getContentView()
                .findViewById(R.id.gv_msgtype);
        waitFor(() -> types.getAdapter().getCount() == 5);
        typeView(types, "低电量").performClick();
        // Both battery alerts share type code 101016, so the filter keeps exactly these two. Their
        // order within the day is not checked.
        waitFor(() -> shown(list).size() == 2 && shown(list).containsAll(Arrays.asList("小宝的手表电量低于10%", "小宝的手表电量低于20%")));

        // Positions are found by content because date header rows sit among the alerts in the
        // adapter.
        int at = position(list, "小宝的手表电量低于10%");
        // The listener is called directly with a null view, and the id passed is the position.
        list.getOnItemLongClickListener().onItemLongClick(list, null, at, at);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.single_del_tv).performClick();
        // After the delete the list reloads, and it must still hold only the filtered type: the
        // popup choice survives the reload.
        waitFor(() -> shown(list).equals(Collections.singletonList("小宝的手表电量低于20%")));

        at = position(list, "小宝的手表电量低于20%");
        list.performItemClick(null, at, at);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(MsgDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("小宝的手表电量低于20%", detail.getStringExtra("content"));
        // Coordinates travel to the detail screen as strings.
        assertEquals("22.533", detail.getStringExtra("lat"));
    }

    /** the watch raises an alert: the open alert centre shows it, and a notification titled with its type opens it */
    @Test
    public void newAlertIsNotifiedAndShown() {
        // The screen opens on its default tab, so the alert tab is tapped by hand.
        MainActivity main = openMain(false);
        main.findViewById(R.id.tab_msg_btn).performClick();
        ListView list = (ListView) ((MessageFragment) ReflectionHelpers.getField(main, "mMessageFragment")).getView()
                .findViewById(R.id.listview);
        // The seeded SOS alert is listed before anything new is raised.
        waitFor(() -> shown(list).contains("小宝按下了SOS"));

        server.bizCalls.raiseAlert(SN, "101015", "小宝摔倒了");
        waitFor(() -> shown(list).contains("小宝摔倒了"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Alert notifications are posted under id 2.
        waitFor(() -> shadowOf(nm).getNotification(2) != null);
        Notification n = shadowOf(nm).getNotification(2);
        // The title is the alert type's name, not the alert text.
        assertEquals("跌倒", shadowOf(n).getContentTitle().toString());
        assertEquals("小宝摔倒了", shadowOf(n).getContentText().toString());
        // Tapping the notification reopens MainActivity with to_msg_center set, the same flag
        // openMain passes.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("to_msg_center", false));
        synchronized (server.seed) {
            for (Seed.Alert a : server.seed.watch(SN).alerts) {
                // An alert pushed while the centre is open also counts as fetched.
                assertEquals(a.userId == 10001, a.fetched);
            }
        }
    }

    /**
     * With true, MainActivity starts from the login result with to_msg_center set.
     * filterIsKeptAfterADelete then uses the alert tab's list without tapping the tab.
     */
    private MainActivity openMain(boolean toMsgCenter) {
        Intent main = signIn(openLogin(), ADMIN, ADMIN_PWD);
        return Robolectric.buildActivity(MainActivity.class, main.putExtra("to_msg_center", toMsgCenter)).setup().get();
    }

    /** the alerts the list shows, top down */
    private static List<String> shown(ListView list) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Only alert rows (flag 1) are counted; date header rows (flag 0) are skipped.
            if (item instanceof MsgInfoDetail && ((MsgInfoDetail) item).flag == 1) {
                shown.add(((MsgInfoDetail) item).msgContent);
            }
        }
        return shown;
    }

    private static int position(ListView list, String content) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof MsgInfoDetail && content.equals(((MsgInfoDetail) item).msgContent)) {
                return i;
            }
        }
        // The failure names the alert that was not found.
        throw new AssertionError(content);
    }

    private static List<String> dates(ListView list) {
        List<String> dates = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof MsgInfoDetail && ((MsgInfoDetail) item).flag == 0) {
                dates.add(((MsgInfoDetail) item).date);
            }
        }
        return dates;
    }

    private static View typeView(GridView types, String name) {
        for (int i = 0; i < types.getAdapter().getCount(); i++) {
            // getView builds a fresh cell that is not on screen, so clicking it works only while
            // the adapter sets the click listener on tv_content itself. A listener on the grid
            // would not fire.
            TextView type = (TextView) types.getAdapter().getView(i, null, types).findViewById(R.id.tv_content);
            if (name.equals(type.getText().toString())) {
                return type;
            }
        }
        throw new AssertionError(name);
    }
}
