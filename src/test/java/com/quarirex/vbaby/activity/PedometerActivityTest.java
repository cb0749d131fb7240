package com.quarirex.vbaby.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quarirex.vbaby.AppTestBase;
import com.quarirex.vbaby.entity.RanklistBean;
import com.quarirex.vbaby.networkmanager.NetWorkManager;
import com.torteren.datacenter.utils.Utils;
import com.txtws.lvmeng.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class PedometerActivityTest extends AppTestBase {

    /** the month's days, today first; today's steps, distance and calories; the admin saves a new daily target */
    @Test
    public void stepsOfTheMonthAndTheAdminsTarget() {
        // signs in and selects the watch before the pedometer screen is built
        openMain(ADMIN, ADMIN_PWD);
        PedometerActivity steps = Robolectric.buildActivity(PedometerActivity.class).setup().get();
        TextView today = steps.findViewById(R.id.step_num_tv);
        waitFor(() -> "6200".equals(today.getText().toString()));
        // from 6200 steps: 3.10 Km is 0.5 m a step (3100 m) and 248.0 Cal is 0.04 Cal a step
        assertEquals("3.10Km", ((TextView) steps.findViewById(R.id.distance_tv)).getText().toString());
        assertEquals("248.0Cal", ((TextView) steps.findViewById(R.id.calorie_tv)).getText().toString());
        assertEquals("8000", ((TextView) steps.findViewById(R.id.target_step_num_tv)).getText().toString());
        ViewGroup days = (ViewGroup) ((ViewGroup) steps.findViewById(R.id.ped_view)).getChildAt(0);
        // one bar for each day of the month so far, today included
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), days.getChildCount());
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // on the first of the month today is the only bar, so yesterday is checked only when it
        // exists
        if (days.getChildCount() > 1) {
            assertEquals(new SimpleDateFormat("MM-dd").format(yesterday.getTime()),
                    ((TextView) days.getChildAt(1).findViewById(R.id.time_tv)).getText().toString());
            days.getChildAt(1).findViewById(R.id.v_histogram).performClick();
            // yesterday's seeded count is 9000
            assertEquals(steps.getString(R.string.step1, 9000), ((TextView) steps.findViewById(R.id.item_step_tv)).getText());
        }

        steps.findViewById(R.id.target_step_num_layout).performClick();
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) edit.findViewById(R.id.dialog_edit)).setText("12000");
        edit.findViewById(R.id.dialog_ok_btn).performClick();
        assertEquals("12000", ((TextView) steps.findViewById(R.id.target_step_num_tv)).getText().toString());
        // the screen shows the new target at once; the server receives it asynchronously
        waitFor(() -> {
            synchronized (server.seed) {
                return server.seed.watch(SN).stepTarget == 12000;
            }
        });
    }

    /** a guardian sees the steps but may not change the target */
    @Test
    public void guardianCannotChangeTheTarget() {
        openMain(GUARDIAN, GUARDIAN_PWD);
        PedometerActivity steps = Robolectric.buildActivity(PedometerActivity.class).setup().get();
        waitFor(() -> "6200".equals(((TextView) steps.findViewById(R.id.step_num_tv)).getText().toString()));
        steps.findViewById(R.id.target_step_num_layout).performClick();
        assertEquals(steps.getString(R.string.non_admin_cannot_edit), ShadowToast.getTextOfLatestToast());
        // the refusal is a toast only: no edit dialog may open
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        synchronized (server.seed) {
            // the seeded target 8000 must be unchanged
            assertEquals(8000, server.seed.watch(SN).stepTarget);
        }
    }

    /** today's, the week's and the friends' rankings (the watch and the watch that has it as a friend) */
    @Test
    public void rankingsOfEachType() {
        PedometerActivity steps = openAs(ADMIN, ADMIN_PWD, PedometerActivity.class, new Intent());
        steps.findViewById(R.id.right_btn).performClick();
        PedometerRanklistActivity ranks = next(steps, PedometerRanklistActivity.class);
        // each list is in descending order of steps
        waitFor(() -> "豆豆,8800 小宝,6200 乐乐,5100".equals(ranking(ranks, "mTodayFragment")));
        ranks.findViewById(R.id.week_rb).performClick();
        waitFor(() -> "乐乐,59100 小宝,55000 豆豆,31300".equals(ranking(ranks, "mWeekFragment")));
        ranks.findViewById(R.id.country_rb).performClick();
        // friends: only the watch and the one that has it as a friend, so two rows
        waitFor(() -> "豆豆,8800 小宝,6200".equals(ranking(ranks, "mCountryFragment")));
        Fragment friends = ReflectionHelpers.getField(ranks, "mCountryFragment");
        assertEquals("好友排行只显示前100名, 在通讯录里加手表好友一起比拼吧",
                ((TextView) friends.getView().findViewById(R.id.ranklist_hint_tv)).getText().toString());
    }

    /** turned (the screen is made again), the rankings still switch: the week's shows, today's is hidden */
    @Test
    public void rankingsSwitchAfterTheScreenTurns() {
        PedometerActivity steps = openAs(ADMIN, ADMIN_PWD, PedometerActivity.class, new Intent());
        steps.findViewById(R.id.right_btn).performClick();
        ActivityController<PedometerRanklistActivity> controller = Robolectric.buildActivity(
                PedometerRanklistActivity.class, shadowOf(steps).getNextStartedActivity()).setup();
        waitFor(() -> "豆豆,8800 小宝,6200 乐乐,5100".equals(ranking(controller.get(), "mTodayFragment")));
        // recreate builds a new activity, so the old instance must not be used after this
        controller.recreate();
        PedometerRanklistActivity ranks = controller.get();
        waitFor(() -> "豆豆,8800 小宝,6200 乐乐,5100".equals(ranking(ranks, "mTodayFragment")));
        ranks.findViewById(R.id.week_rb).performClick();
        waitFor(() -> "乐乐,59100 小宝,55000 豆豆,31300".equals(ranking(ranks, "mWeekFragment")));
        assertTrue(((Fragment) ReflectionHelpers.getField(ranks, "mTodayFragment")).isHidden());
        // two children, today and week: the restored fragments are not added twice
        assertEquals(2, ((ViewGroup) ranks.findViewById(R.id.content_frame)).getChildCount());
    }

    /** today's first page refused (the key is stale) leaves the list empty; a tap on the empty list asks again */
    @Test
    public void refusedFirstPageIsAskedForAgainFromTheEmptyList() {
        PedometerActivity steps = openAs(ADMIN, ADMIN_PWD, PedometerActivity.class, new Intent());
        // put returns the previous token, kept so the right one can be restored
        HashMap<String, String> setting = ReflectionHelpers.getField(NetWorkManager.getInstance(), "mProperties");
        String key = setting.put(Utils.KEY_BIZ_TOKENKEY, "stale");
        steps.findViewById(R.id.right_btn).performClick();
        PedometerRanklistActivity ranks = next(steps, PedometerRanklistActivity.class);
        Fragment today = ReflectionHelpers.getField(ranks, "mTodayFragment");
        // a refused first page leaves the page counter at 0
        waitFor(() -> ReflectionHelpers.<Integer>getField(today, "mCurPage") == 0);
        assertEquals("", ranking(ranks, "mTodayFragment"));
        setting.put(Utils.KEY_BIZ_TOKENKEY, key);
        today.getView().findViewById(R.id.empty_tv).performClick();
        waitFor(() -> "豆豆,8800 小宝,6200 乐乐,5100".equals(ranking(ranks, "mTodayFragment")));
    }

    /** "name,steps" of each row of the fragment's list */
    private static String ranking(PedometerRanklistActivity ranks, String fragment) {
        Fragment f = ReflectionHelpers.getField(ranks, fragment);
        // a fragment not yet shown has no view; it counts as an empty ranking
        if (f.getView() == null) {
            return "";
        }
        ListView list = f.getView().findViewById(R.id.listview);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            RanklistBean bean = (RanklistBean) list.getAdapter().getItem(i);
            // rows are separated by single spaces, with none before the first
            sb.append(i == 0 ? "" : " ").append(bean.nicname).append(',').append(bean.stepNum);
        }
        return sb.toString();
    }
}
