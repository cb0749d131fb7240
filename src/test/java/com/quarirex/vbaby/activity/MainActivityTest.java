package com.quarirex.vbaby.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.quarirex.vbaby.AppTestBase;
import com.quarirex.vbaby.entity.MsgInfoDetail;
import com.quarirex.vbaby.entity.UserBean;
import com.quarirex.vbaby.entity.WishTreeBean;
import com.quarirex.vbaby.utils.Constant;
import com.txtws.lvmeng.R;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import watchplatform.Seed;

public class MainActivityTest extends AppTestBase {

    /**
     * signs in as the admin and starts the main screen with the login's intent; true opens it on
     * the message tab
     */
    private MainActivity openMain(boolean toMsgCenter) {
        Intent main = signIn(openLogin(), ADMIN, ADMIN_PWD);
        return Robolectric.buildActivity(MainActivity.class, main.putExtra(Constant.KEY_TO_MSG_CENTER, toMsgCenter))
                .setup().get();
    }

    @Test
    public void homeShowsTheWatchAndTheTabsSwitch() {
        MainActivity main = openMain(false);
        MapView map = (MapView) tab(main, 0).getView().findViewById(R.id.mapview);
        // the map's markers come from a request, so the overlay list is empty until then; overlay
        // 0 is the watch
        waitFor(() -> !map.getMap().getOverlays().isEmpty());
        Marker watch = (Marker) map.getMap().getOverlays().get(0);
        // a 1e-9 tolerance means the marker must sit on the seeded point itself, not near it
        assertEquals(22.5330, watch.getPosition().latitude, 1e-9);
        assertEquals(113.9300, watch.getPosition().longitude, 1e-9);
        TextView babyName = (TextView) tab(main, 2).getView().findViewById(R.id.nickname_tv);
        // the settings tab fills the nickname from its own request, so it is waited for, not read
        // once
        waitFor(() -> "小宝".equals(babyName.getText().toString()));

        // each click must leave exactly one of the three tabs visible; the order visits every tab
        // and ends on home
        main.findViewById(R.id.tab_settings_btn).performClick();
        assertTabShown(main, 2);
        main.findViewById(R.id.tab_msg_btn).performClick();
        assertTabShown(main, 1);
        main.findViewById(R.id.tab_home_btn).performClick();
        assertTabShown(main, 0);
    }

    @Test
    public void alertNotificationOpensTheMessageTabWithTheWatchsAlert() {
        MainActivity main = openMain(true);
        assertTabShown(main, 1);
        // the alert may be any row, so all rows are scanned; items that are not MsgInfoDetail are
        // skipped
        ListView list = (ListView) tab(main, 1).getView().findViewById(R.id.listview);
        waitFor(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item instanceof MsgInfoDetail && "小宝按下了SOS".equals(((MsgInfoDetail) item).msgContent)) {
                    return true;
                }
            }
            return false;
        });
    }

    /** find watch: the spinner, and after the countdown the watch's answer to the command */
    @Test
    public void findWatchShowsTheWatchsAnswer() {
        MainActivity main = openMain(false);
        main.findViewById(R.id.find_device_tv).performClick();
        waitFor(() -> {
            // the server thread appends commands, so the list is read under the same lock it
            // writes under
            synchronized (server.seed) {
                List<Seed.Command> sent = server.seed.watches.get(0).commands;
                // only the newest command counts, so an earlier command of another kind does not
                // satisfy the wait
                return !sent.isEmpty() && "watch_find".equals(sent.get(sent.size() - 1).command);
            }
        });
        // moves the main looper's clock 16 s past the countdown, without real waiting
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(16));
        waitFor(() -> main.getString(R.string.find_device_text).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** the current tree opens WishTreeActivity; a grown one RealizeWishTree; none, or one to plant, CreateWishTree */
    @Test
    public void wishTreeOpensTheScreenForTheTreesState() {
        MainActivity main = openMain(false);
        // each click reads the tree afresh, so changing the seed's tree under its lock is enough
        // to change the screen opened
        Seed.WishTree tree = server.seed.watches.get(0).wishTrees.get(0);
        assertEquals(WishTreeActivity.class.getName(), clickWishTree(main).getComponent().getClassName());
        synchronized (server.seed) {
            tree.nextStep = WishTreeBean.REMIND_WISH;
        }
        Intent realize = clickWishTree(main);
        assertEquals(RealizeWishTreeActivity.class.getName(), realize.getComponent().getClassName());
        // the tree handed to RealizeWishTree must be this same tree, by id
        assertEquals(tree.id, ((WishTreeBean) realize.getSerializableExtra("wishTreeBean")).id);
        synchronized (server.seed) {
            tree.nextStep = WishTreeBean.CREATE_WISH_TREE;
        }
        assertEquals(CreateWishTreeActivity.class.getName(), clickWishTree(main).getComponent().getClassName());
        synchronized (server.seed) {
            // status 2 with nextStep still CREATE_WISH_TREE must still lead to CreateWishTree
            tree.status = 2;
        }
        assertEquals(CreateWishTreeActivity.class.getName(), clickWishTree(main).getComponent().getClassName());
    }

    /** the watch's wish while the home screen is up: its notice opens the tree's wishes */
    @Test
    public void wishNoticeOnTheHomeScreenOpensTheWishes() {
        MainActivity main = openMain(false);
        server.bizCalls.recordWish(SN);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_ok_btn).performClick();
        Intent wishes = shadowOf(main).getNextStartedActivity();
        assertEquals(WishListActivity.class.getName(), wishes.getComponent().getClassName());
        // the tree's id travels as a string extra, so "1" and not 1
        assertEquals("1", wishes.getStringExtra("wishingTreeId"));
    }

    /** the admin removes this guardian while the home screen is up: it switches to the watch left, its header too */
    @Test
    public void removedGuardianSwitchesToTheWatchLeft() {
        // gives user 10002 a second watch, so that losing SN leaves SN2 to switch to
        guard(SN2, 10002, 0, "二宝");
        MainActivity main = openMain(GUARDIAN, GUARDIAN_PWD);
        TextView babyName = (TextView) tab(main, 2).getView().findViewById(R.id.nickname_tv);
        waitFor(() -> "小宝".equals(babyName.getText().toString()));
        Map<String, String> p = new HashMap<>();
        p.put("userId", "10002");
        p.put("sn", SN);
        p.put("type", "2");
        synchronized (server.seed) {
            // the unbind runs under the seed lock, the same lock the other threads read the seed
            // under
            server.bizCalls.unBindDevice(p);
        }
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_ok_btn).performClick();
        waitFor(() -> "二宝".equals(babyName.getText().toString()));
        // not only the header: the current user's selected watch must change too
        assertEquals(SN2, UserBean.getInstance().sn);
    }

    /**
     * the start is asynchronous, so wait for it; getNextStartedActivity consumes it, so the next
     * call sees only its own start
     */
    private Intent clickWishTree(MainActivity main) {
        main.clickWishTree();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * index 0 home, 1 message, 2 settings; a renamed field fails here at runtime, not at compile
     * time
     */
    private static Fragment tab(MainActivity main, int i) {
        return ReflectionHelpers.getField(main, new String[] {"mHomeFragment", "mMessageFragment", "mSettingsFragment"}[i]);
    }

    private static void assertTabShown(MainActivity main, int shown) {
        // runs pending main-looper work first, so fragment show and hide have taken effect before
        // isHidden is read
        shadowOf(getMainLooper()).idle();
        for (int i = 0; i < 3; i++) {
            assertEquals(i != shown, tab(main, i).isHidden());
        }
    }
}
