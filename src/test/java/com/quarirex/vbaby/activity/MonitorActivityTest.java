package com.quarirex.vbaby.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.model.LatLng;
import com.baidu.navisdk.adapter.BNRoutePlanNode;
import com.quarirex.vbaby.AppTestBase;
import com.quarirex.vbaby.entity.CurDeviceInfo;
import com.quarirex.vbaby.entity.WeatherBean;
import com.txtws.lvmeng.R;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import watchplatform.Seed;

public class MonitorActivityTest extends AppTestBase {


    /** the home map's monitor button, after its first poll (locate, then the watch's point) */
    private MonitorActivity openMonitor() {
        MainActivity home = openMain(ADMIN, ADMIN_PWD);
        Fragment homeTab = ReflectionHelpers.getField(home, "mHomeFragment");
        homeTab.getView().findViewById(R.id.monitor_iv).performClick();
        MonitorActivity monitor = next(home, MonitorActivity.class);
        // one second of main-looper time lets the first poll go out
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        return monitor;
    }

    @Test
    public void locateShowsTheWatchsNewPointItsAddressAndTheWeather() {
        MonitorActivity monitor = openMonitor();
        // the locate command must be the newest one sent to SN
        waitFor(() -> lastCommand(SN) != null && "watch_dw".equals(lastCommand(SN).command));
        // the screen polls on (locate, then the point): it shows the watch's position, its newest point
        waitFor(() -> {
            synchronized (server.seed) {
                Seed.Watch w = server.seed.watch(SN);
                // the screen's time must equal both the watch's gpstime and its newest point, and
                // the track must hold more than 11 points, so a display that never refreshed fails
                Seed.Point last = w.track.get(w.track.size() - 1);
                return w.gpstime.equals(text(monitor, R.id.device_locTime_tv)) && last.time.equals(w.gpstime)
                        && last.lat == 22.5330 && w.track.size() > 11;
            }
        });
        // this fixed time must not remain on screen
        assertNotEquals("2026-01-05 08:10:00", text(monitor, R.id.device_locTime_tv));
        assertEquals(monitor.getString(R.string.gps_location), text(monitor, R.id.device_locType_tv));
        waitFor(() -> "80%".equals(text(monitor, R.id.device_powerRatio_tv)));
        waitFor(() -> "深圳市南山区南山实验学校附近".equals(text(monitor, R.id.device_locAddress_tv)));
        waitFor(() -> "15~20℃".equals(text(monitor, R.id.device_temperature_tv)));

        monitor.findViewById(R.id.weather_layout).performClick();
        waitFor(() -> shadowOf(monitor).peekNextStartedActivity() != null);
        // its background moves without end: while it is shown, frames do not move the clock
        ShadowChoreographer.setPaused(true);
        ActivityController<WeatherActivity> shown = Robolectric.buildActivity(WeatherActivity.class,
                shadowOf(monitor).getNextStartedActivity()).setup();
        // the clock is unpaused even when an assertion fails, so later tests get their frames back
        try {
            WeatherActivity weather = shown.get();
            assertEquals("深圳市", text(weather, R.id.city_tv));
            assertEquals("小雨", text(weather, R.id.weather_tv));
            // the date is formatted from the device clock on the test's side too
            assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), text(weather, R.id.date_tv));
            assertEquals(View.VISIBLE, weather.findViewById(R.id.snowview).getVisibility());
            GridView days = (GridView) weather.findViewById(R.id.weather_gridview);
            assertEquals(3, days.getAdapter().getCount());
            assertEquals("多云", ((WeatherBean.WeatherDeatil) days.getAdapter().getItem(0)).weather);
        } finally {
            // the screen is left before its redraw handler is checked
            shown.pause().stop().destroy();
            ShadowChoreographer.setPaused(false);
        }
        // left: its rain stops redrawing
        assertFalse(((Handler) ReflectionHelpers.getField(shown.get(), "mRedrawHandler")).hasMessages(0));
    }

    @Test
    public void routeFromThePhoneToTheWatchInEachPolicyIsHandedToNavigation() {
        // set before the screen opens, so external storage reads as mounted from the start
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MonitorActivity monitor = openMonitor();
        // the address shows once the watch's position has arrived; navigating before that would
        // plan from no target
        waitFor(() -> text(monitor, R.id.device_locAddress_tv).endsWith("附近"));
        monitor.findViewById(R.id.device_navigation_iv).performClick();
        NaviRoutePlanActivity plan = next(monitor, NaviRoutePlanActivity.class);
        BaiduMap map = ((MapView) plan.findViewById(R.id.mapview)).getMap();
        Button mode = (Button) plan.findViewById(R.id.right_btn);
        // items and names are parallel: picking items[i] must label the button names[i]; the route
        // is checked before each pick and after the last
        int[] items = {R.id.item1, R.id.item2, R.id.item3, R.id.item4, R.id.item5};
        int[] names = {R.string.route_mode_avoidtafficjam, R.string.route_mode_mindist, R.string.route_mode_mintime,
                R.string.route_mode_mintoll, R.string.route_mode_recommend};
        for (int i = 0; i < items.length; i++) {
            assertRoute(map);
            mode.performClick();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            dialog.findViewById(items[i]).performClick();
            assertEquals(plan.getString(names[i]), mode.getText().toString());
        }
        assertRoute(map);

        plan.findViewById(R.id.navi_btn).performClick();
        BNavigatorActivity navi = next(plan, BNavigatorActivity.class);
        BNRoutePlanNode start = (BNRoutePlanNode) navi.getIntent().getSerializableExtra(NaviRoutePlanActivity.ROUTE_PLAN_NODE);
        // the navigation start is the phone's point, the same point the drawn line starts at
        assertEquals(22.5568, start.getLatitude(), 1e-9);
        assertEquals(114.0662, start.getLongitude(), 1e-9);
        assertTrue(text(navi, R.id.navi_node_tv).contains("莲花山公园"));
    }

    /** the phone beside the watch: no route, and navigate says so and leaves no spinner */
    @Test
    public void navigateWithoutARouteSaysSoAndLeavesNoSpinner() {
        // puts the phone on the watch's own point, so no route can be found; cleared in finally so
        // other tests keep the default
        System.setProperty("vbaby.location", "22.5330,113.9300,深圳市,深圳市南山区");
        try {
            MonitorActivity monitor = openMonitor();
            waitFor(() -> text(monitor, R.id.device_locAddress_tv).endsWith("附近"));
            monitor.findViewById(R.id.device_navigation_iv).performClick();
            NaviRoutePlanActivity plan = next(monitor, NaviRoutePlanActivity.class);
            waitForToast("抱歉，未找到结果");
            plan.findViewById(R.id.navi_btn).performClick();
            waitForToast(plan.getString(R.string.please_compute_route));
            // the spinner shown while planning must be gone after the failed search
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            System.clearProperty("vbaby.location");
        }
    }

    /** two watches, neither with a picture: the switch dialog shows each one's default head */
    @Test
    public void switchDialogShowsTheDefaultHeadOfAWatchWithoutPicture() {
        // a second watch for the admin, so the switch dialog has two entries
        guard(SN2, 10001, 0, "二宝");
        MainActivity home = openMain(ADMIN, ADMIN_PWD);
        // the watch list (settings) keeps the user's watches
        Robolectric.buildActivity(DeviceListActivity.class).setup();
        waitFor(() -> CurDeviceInfo.getInstance().getDeviceList().size() == 2);
        Fragment homeTab = ReflectionHelpers.getField(home, "mHomeFragment");
        homeTab.getView().findViewById(R.id.monitor_iv).performClick();
        MonitorActivity monitor = next(home, MonitorActivity.class);
        monitor.findViewById(R.id.device_cut_iv).performClick();
        GridView watches = (GridView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.gridview);
        for (int i = 0; i < 2; i++) {
            // a null convertView makes the adapter build a fresh row for each watch
            assertNotNull(((ImageView) watches.getAdapter().getView(i, null, watches).findViewById(R.id.icon_iv)).getDrawable());
        }
    }

    /** the route drawn: the line from the phone (the location stand-in's place) to the watch */
    private static void assertRoute(BaiduMap map) {
        // overlay 0 is the route line: point 0 the phone, point 1 the watch
        waitFor(() -> !map.getOverlays().isEmpty());
        Polyline line = (Polyline) map.getOverlays().get(0);
        assertPoint(22.5568, 114.0662, line.getPoints().get(0));
        assertPoint(22.5330, 113.9300, line.getPoints().get(1));
    }

    private static void assertPoint(double lat, double lng, LatLng at) {
        assertEquals(lat, at.latitude, 1e-9);
        assertEquals(lng, at.longitude, 1e-9);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
