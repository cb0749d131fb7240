package com.quarirex.vbaby.activity;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quarirex.vbaby.AppTestBase;
import com.txtws.lvmeng.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CallRecordsActivityTest extends AppTestBase {

    @Test
    public void showsTheWatchsCalls() {
        signIn(openLogin(), ADMIN, ADMIN_PWD);
        CallRecordsActivity calls = Robolectric.buildActivity(CallRecordsActivity.class).setup().get();
        ListView list = (ListView) calls.findViewById(R.id.listview);
        // The two records load asynchronously.
        waitFor(() -> list.getAdapter().getCount() == 2);

        View answered = list.getAdapter().getView(0, null, list);
        assertEquals("妈妈", text(answered, R.id.name_tv));
        // The answered call's text is formatted from call_in with 65.
        assertEquals(calls.getString(R.string.call_in, 65), text(answered, R.id.call_time_tv));
        View missed = list.getAdapter().getView(1, null, list);
        // The missed call shows its number in the name field.
        assertEquals("13700000009", text(missed, R.id.name_tv));
        // The missed call shows the call_missed text with no count.
        assertEquals(calls.getString(R.string.call_missed), text(missed, R.id.call_time_tv));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
