package com.quarirex.vbaby.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.quarirex.vbaby.AppTestBase;
import com.quarirex.vbaby.database.MsgDBOper;
import com.quarirex.vbaby.entity.MsgInfoDetail;
import com.quarirex.vbaby.entity.UserBean;
import com.txtws.lvmeng.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MsgDetailActivityTest extends AppTestBase {

    /** an alert without address: the address comes from the geocoder and is kept, the alert is read */
    @Test
    public void alertWithoutAddressGetsItAndIsRead() {
        signIn(openLogin(), ADMIN, ADMIN_PWD);
        MsgInfoDetail alert = new MsgInfoDetail();
        alert.serviceId = "7";
        alert.msgType = "1";
        alert.msgContent = "小宝按下了SOS";
        alert.lat = "22.5410";
        alert.lng = "113.9790";
        // an empty address makes the screen look it up from lat and lng
        alert.address = "";
        alert.time = "2026-01-05 08:30:00";
        // the returned row id is handed to the screen, so it updates this stored message
        int id = MsgDBOper.getInstance(app).insertMsg(UserBean.getInstance(), alert);

        Intent intent = new Intent(app, MsgDetailActivity.class).putExtra("id", id).putExtra("type", alert.msgType)
                .putExtra("lat", alert.lat).putExtra("lng", alert.lng).putExtra("time", alert.time)
                .putExtra("content", alert.msgContent).putExtra("address", alert.address);
        MsgDetailActivity detail = Robolectric.buildActivity(MsgDetailActivity.class, intent).setup().get();
        TextView address = (TextView) detail.findViewById(R.id.msg_address_tv);
        // the lookup is asynchronous; any text means it has answered
        waitFor(() -> address.getText().length() > 0);
        // set only when the row is found, so the loop cannot pass by finding nothing
        boolean read = false;

        assertEquals("深圳市南山区世界之窗附近", address.getText().toString());
        for (MsgInfoDetail kept : MsgDBOper.getInstance(app).queryAllMsg(UserBean.getInstance())) {
            if (kept.id == id) {
                assertEquals("深圳市南山区世界之窗附近", kept.address);
                assertEquals(1, kept.isRead);
                read = true;
            }
        }
        assertTrue(read);
        // the screen reports RESULT_OK to its caller
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
    }
}
