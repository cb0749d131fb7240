package com.quarirex.vbaby.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.quarirex.vbaby.AppTestBase;
import com.quarirex.vbaby.entity.AddressBookChildBean;
import com.txtws.lvmeng.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import watchplatform.Seed;

public class AddressBookActivityTest extends AppTestBase {

    /** the admin sees the watch's three groups, adds a friend and saves: the platform keeps it and issues it */
    @Test
    public void showsTheWatchsGroupsAndSavesAnAddedContact() {
        MainActivity main = openMain(ADMIN, ADMIN_PWD);
        main.findViewById(R.id.contacts_tv).performClick();
        AddressBookActivity book = next(main, AddressBookActivity.class);
        ExpandableListView list = (ExpandableListView) book.findViewById(R.id.expand_listview);
        ExpandableListAdapter groups = list.getExpandableListAdapter();
        // The groups load asynchronously. Group 0 is ready once it holds its two entries.
        waitFor(() -> groups.getChildrenCount(0) == 2);
        assertEquals("妈妈", ((AddressBookChildBean) groups.getChild(0, 1)).alias);
        assertEquals("075526000000", ((AddressBookChildBean) groups.getChild(1, 0)).number);
        // Group 2 starts empty, and the contact is added to it below.
        assertEquals(0, groups.getChildrenCount(2));

        // The add button lives in group 2's header view, built here through the adapter.
        groups.getGroupView(2, true, null, list).findViewById(R.id.ll_add).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.name_et)).setText("同学小明");
        ((EditText) dialog.findViewById(R.id.phone_et)).setText("13600000008");
        dialog.findViewById(R.id.dialog_ok_btn).performClick();
        book.findViewById(R.id.confirm_btn).performClick();
        waitFor(book::isFinishing);

        Seed.Watch watch = server.seed.watches.get(0);
        synchronized (server.seed) {
            // The friend group is kept as JSON text. The test checks the number and the name.
            String friends = watch.addressBook.get("friendphone").toString();
            assertTrue(friends, friends.contains("\"number\":\"13600000008\"") && friends.contains("同学小明"));
            // Saving sends watch_whitephone as the watch's last command.
            assertEquals("watch_whitephone", watch.commands.get(watch.commands.size() - 1).command);
        }
        // A new screen loads the book again from the platform.
        AddressBookActivity later = Robolectric.buildActivity(AddressBookActivity.class).setup().get();
        ExpandableListAdapter laterGroups = ((ExpandableListView) later.findViewById(R.id.expand_listview))
                .getExpandableListAdapter();
        waitFor(() -> laterGroups.getChildrenCount(2) == 1);
        assertEquals("13600000008", ((AddressBookChildBean) laterGroups.getChild(2, 0)).number);
    }
}
