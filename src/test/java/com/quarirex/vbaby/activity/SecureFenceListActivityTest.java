package com.quarirex.vbaby.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.mapapi.map.Circle;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.quarirex.vbaby.AppTestBase;
import com.txtws.lvmeng.R;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import watchplatform.Seed;

public class SecureFenceListActivityTest extends AppTestBase {

    /** add one at a searched place (radius from the slider, leaving only), edit it, swipe-delete it */
    @Test
    public void aFenceIsAddedEditedAndDeleted() {
        signIn(openLogin(), ADMIN, ADMIN_PWD);
        // Built directly after sign-in rather than through a tap on another screen.
        SecureFenceListActivity list = Robolectric.buildActivity(SecureFenceListActivity.class).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.id_swipelistview);
        waitFor(() -> rows.getAdapter().getCount() == 1);
        assertEquals("学校", text(row(rows, 0), R.id.tv_item_sucurelist_name));

        list.findViewById(R.id.add_fence_btn).performClick();
        waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        ActivityController<AddFenceActivity> opening = Robolectric.buildActivity(AddFenceActivity.class,
                shadowOf(list).getNextStartedActivity()).create();
        AddFenceActivity add = opening.get();
        // the slider is moved before the first point (the watch's position) is drawn
        ((SeekBar) add.findViewById(R.id.radius_seekbar)).setProgress(100);
        // Only now does the screen start and draw its first point, so the slider value set above
        // is already in place.
        opening.start().postCreate(null).resume().visible();
        // Slider 100 shows a radius of 400; later, 50 saves 350.
        assertEquals(add.getString(R.string.addfence_radius, 400), text(add, R.id.tv_addFence_area_radius));
        add.findViewById(R.id.btn_addFence_add_area).performClick();
        // Adding before a name is typed is refused.
        assertEquals(add.getString(R.string.addfence_area_cannot_be_null), ShadowToast.getTextOfLatestToast());
        // The first overlay is the circle drawn at the watch's position.
        Circle circle = waitForCircle(add);
        assertEquals(400, circle.getRadius());
        waitFor(() -> "深圳市南山区南山实验学校附近".equals(text(add, R.id.tv_addFence_area)));

        add.findViewById(R.id.addr_search_iv).performClick();
        PoiSearchActivity search = next(add, PoiSearchActivity.class);
        ((EditText) search.findViewById(R.id.search_et)).setText("世界");
        ListView places = (ListView) search.findViewById(R.id.listview);
        waitFor(() -> places.getAdapter().getCount() == 1);
        places.performItemClick(places.getAdapter().getView(0, null, places), 0, 0);
        returnResult(add, search);
        // The same circle object moves to the picked place; the platform has not been called yet.
        assertEquals(22.5410, circle.getCenter().latitude, 1e-9);
        waitFor(() -> "深圳市南山区世界之窗附近".equals(text(add, R.id.tv_addFence_area)));
        ((EditText) add.findViewById(R.id.et_addFence_area)).setText("公园");
        // The leaving-only choice, saved as mindType 2.
        add.findViewById(R.id.ll_cb_in).performClick();
        add.findViewById(R.id.btn_addFence_add_area).performClick();
        waitFor(add::isFinishing);
        // Index 1: the seeded fence stays at index 0.
        Seed.Fence added = fences().get(1);
        assertEquals("公园", added.desc);
        assertEquals(22.5410, Double.parseDouble(added.lat), 1e-9);
        assertEquals(113.9790, Double.parseDouble(added.lon), 1e-9);
        assertEquals(400, added.radius);
        assertEquals(2, added.mindType);
        assertEquals("深圳市南山区世界之窗附近", added.baiduAddress);
        // A new fence gets an id other than the seeded fence's 1.
        assertNotEquals(1, added.fenceId);

        // The result makes the list reload from the platform, so the new row appears only after
        // it.
        returnResult(list, add);
        waitFor(() -> rows.getAdapter().getCount() == 2);
        assertEquals("公园", text(row(rows, 1), R.id.tv_item_sucurelist_name));
        assertEquals(list.getString(R.string.item_sucurefencelist_raduis, 400), text(row(rows, 1), R.id.tv_item_sucurelist_arearadius));

        row(rows, 1).findViewById(R.id.fornt_content_layout).performClick();
        AddFenceActivity edit = next(list, AddFenceActivity.class);
        ((EditText) edit.findViewById(R.id.et_addFence_area)).setText("世界之窗");
        ((SeekBar) edit.findViewById(R.id.radius_seekbar)).setProgress(50);
        ((MapView) edit.findViewById(R.id.mapView)).getMap().getOnMapClickListener().onMapClick(new LatLng(22.5400, 113.9780));
        edit.findViewById(R.id.btn_addFence_add_area).performClick();
        waitFor(edit::isFinishing);
        Seed.Fence edited = fences().get(1);
        // Editing keeps the fence's id and replaces its fields.
        assertEquals(added.fenceId, edited.fenceId);
        assertEquals("世界之窗", edited.desc);
        assertEquals(350, edited.radius);
        assertEquals(22.54, Double.parseDouble(edited.lat), 1e-9);
        returnResult(list, edit);
        waitFor(() -> "世界之窗".equals(text(row(rows, 1), R.id.tv_item_sucurelist_name)));

        // Deletes this row only; the seeded fence remains in both the list and the platform.
        row(rows, 1).findViewById(R.id.item_unbind).performClick();
        waitForToast(list.getString(R.string.deleted_success));
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals(1, fences().size());
        assertEquals("学校", fences().get(0).desc);
    }

    /** 全部删除 on a row deletes each of the watch's fences */
    @Test
    public void deleteAllRemovesEveryFence() {
        // A second fence is seeded before sign-in so the list loads two.
        Seed.Fence park = new Seed.Fence();
        park.fenceId = 2;
        park.desc = "公园";
        park.lat = "22.541";
        park.lon = "113.979";
        park.radius = 300;
        synchronized (server.seed) {
            server.seed.watch(SN).fences.add(park);
        }
        signIn(openLogin(), ADMIN, ADMIN_PWD);
        SecureFenceListActivity list = Robolectric.buildActivity(SecureFenceListActivity.class).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.id_swipelistview);
        waitFor(() -> rows.getAdapter().getCount() == 2);
        // Delete-all on one row removes both fences, not only that row's.
        row(rows, 1).findViewById(R.id.item_delAll).performClick();
        waitFor(() -> rows.getAdapter().getCount() == 0);
        assertTrue(fences().isEmpty());
    }

    /** the fences are deleted from another phone while one is edited: the list the edit returns to is empty */
    @Test
    public void fencesDeletedElsewhereLeaveTheList() {
        signIn(openLogin(), ADMIN, ADMIN_PWD);
        SecureFenceListActivity list = Robolectric.buildActivity(SecureFenceListActivity.class).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.id_swipelistview);
        waitFor(() -> rows.getAdapter().getCount() == 1);
        row(rows, 0).findViewById(R.id.fornt_content_layout).performClick();
        AddFenceActivity edit = next(list, AddFenceActivity.class);
        ((EditText) edit.findViewById(R.id.et_addFence_area)).setText("南山实验学校");
        edit.findViewById(R.id.btn_addFence_add_area).performClick();
        waitFor(edit::isFinishing);
        // Cleared after the edit was saved but before the list gets its result, so the reload
        // finds nothing.
        synchronized (server.seed) {
            fences().clear();
        }
        returnResult(list, edit);
        waitFor(() -> rows.getAdapter().getCount() == 0);
    }

    /**
     * Returns the seed's own list; the lock covers only the lookup, so callers that change it take
     * the lock again.
     */
    private List<Seed.Fence> fences() {
        synchronized (server.seed) {
            return server.seed.watch(SN).fences;
        }
    }

    /** the result the finished screen set, handed to the screen that started it */
    private static void returnResult(Activity to, Activity finished) {
        // Hands over the result the finished screen set, as the system would after it closes.
        shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /**
     * Waits until at least one overlay exists; the first is taken as the fence's circle.
     */
    private static Circle waitForCircle(AddFenceActivity add) {
        List<?> overlays = ((MapView) add.findViewById(R.id.mapView)).getMap().getOverlays();
        waitFor(() -> !overlays.isEmpty());
        return (Circle) overlays.get(0);
    }

    private static View row(ListView rows, int i) {
        return rows.getAdapter().getView(i, null, rows);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }
}
