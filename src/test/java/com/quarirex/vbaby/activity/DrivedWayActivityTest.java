package com.quarirex.vbaby.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.Polyline;
import com.quarirex.vbaby.AppTestBase;
import com.quarirex.vbaby.view.calendar.CalendarDialog;
import com.txtws.lvmeng.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class DrivedWayActivityTest extends AppTestBase {

    /** the calendar marks the seeded days; 2026-01-05 replays its six points at the three speeds, a point shows its
     * details, the replay plays again */
    @Test
    public void aDayIsReplayedAtTheThreeSpeedsAndADayWithoutPointsSaysSo() {
        signIn(openLogin(), ADMIN, ADMIN_PWD);
        DrivedWayActivity way = Robolectric.buildActivity(DrivedWayActivity.class).setup().get();
        way.findViewById(R.id.playback_time_tv).performClick();
        View calendar = ((CalendarDialog) ReflectionHelpers.getField(way, "mCalendarDialog")).getContentView();
        TextView month = (TextView) calendar.findViewById(R.id.calendar_month_tv);
        // "yyyy-MM" strings compare in date order, so this steps back when the shown month is
        // later and forward otherwise, at most 36 months.
        for (int i = 0; i < 36 && !"2026-01".equals(month.getText().toString()); i++) {
            boolean later = month.getText().toString().compareTo("2026-01") > 0;
            calendar.findViewById(later ? R.id.calendar_last_month_tv : R.id.calendar_next_month_tv).performClick();
        }
        GridView days = (GridView) calendar.findViewById(R.id.calendar_day_gv);
        int marked = way.getResources().getColor(R.color.theme_color);
        // Marked days are coloured once the platform's list of days has arrived. The 3rd and 4th
        // are marked and the 6th is not.
        waitFor(() -> dayColor(days, "2026-01-04") == marked);
        assertEquals(marked, dayColor(days, "2026-01-03"));
        assertNotEquals(marked, dayColor(days, "2026-01-06"));

        int day = position(days, "2026-01-05");
        days.performItemClick(days.getAdapter().getView(day, null, days), day, day);
        ProgressBar progress = (ProgressBar) way.findViewById(R.id.play_seek_bar);
        // The replay starts on the first of the six points and advances one point every 1000 ms.
        waitFor(() -> progress.getMax() == 6 && progress.getProgress() == 1);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, progress.getProgress());
        way.findViewById(R.id.playback_speed_btn).performClick();
        // Each tap of the speed button steps once at once, then paces at the new interval: first
        // 1500 ms, then 500 ms.
        shadowOf(getMainLooper()).idle();
        assertEquals(3, progress.getProgress());
        step(progress, 1500, 4);
        way.findViewById(R.id.playback_speed_btn).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(5, progress.getProgress());
        step(progress, 500, 6);
        BaiduMap map = ((MapView) way.findViewById(R.id.mapview)).getMap();
        int lines = 0;
        Marker wifiPoint = null;
        for (Overlay o : map.getOverlays()) {
            lines += o instanceof Polyline ? 1 : 0;
            if (o instanceof Marker && ((Marker) o).getExtraInfo() != null
                    && "20260105075000".equals(((Marker) o).getExtraInfo().getString("point_time"))) {
                wifiPoint = (Marker) o;
            }
        }
        // Six points are joined by five line segments.
        assertEquals(5, lines);

        // The marker is found by its point time, not its position in the overlays, because the
        // overlay order mixes lines and markers.
        map.getOnMarkerClickListener().onMarkerClick(wifiPoint);
        View details = map.getInfoWindow().getView();
        assertEquals("2026-01-05 07:50", ((TextView) details.findViewById(R.id.info_time_tv)).getText().toString());
        assertEquals(way.getString(R.string.wifi_location), ((TextView) details.findViewById(R.id.location_type_tv)).getText().toString());
        waitFor(() -> "深圳市南山区南山实验学校附近".equals(((TextView) details.findViewById(R.id.info_address_tv)).getText().toString()));
        // played again from its end: one replay, a point per interval
        way.findViewById(R.id.playback_contral).performClick();
        // Playing again from the end restarts at point 1 and keeps the last chosen 500 ms
        // interval.
        shadowOf(getMainLooper()).idle();
        assertEquals(1, progress.getProgress());
        step(progress, 500, 2);

        way.findViewById(R.id.next_day_tv).performClick();
        waitForToast(way.getString(R.string.df_no_drived_way));
        assertEquals("2026-01-06", ((TextView) way.findViewById(R.id.playback_time_tv)).getText().toString());
        // A day without points clears the drawn lines and moves the date on.
        assertTrue(map.getOverlays().stream().noneMatch(o -> o instanceof Polyline));
    }

    /** after a speed change: no step before its interval has passed, one step when it has */
    private static void step(ProgressBar progress, long speed, int expected) {
        // After speed - 1 ms nothing has moved; one more millisecond gives exactly one step,
        // pinning the interval to the millisecond.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(speed - 1));
        assertEquals(expected - 1, progress.getProgress());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(expected, progress.getProgress());
    }

    private static int position(GridView days, String date) {
        for (int i = 0; i < days.getAdapter().getCount(); i++) {
            if (date.equals(days.getAdapter().getItem(i))) {
                return i;
            }
        }
        // The date must be a cell of the shown month.
        throw new AssertionError(date);
    }

    private static int dayColor(GridView days, String date) {
        return ((TextView) days.getAdapter().getView(position(days, date), null, days)).getCurrentTextColor();
    }
}
