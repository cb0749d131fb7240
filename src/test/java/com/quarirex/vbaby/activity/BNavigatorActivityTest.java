package com.quarirex.vbaby.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.baidu.navisdk.adapter.BNRoutePlanNode;
import com.txtws.lvmeng.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BNavigatorActivityTest {

    @Test
    public void showsTheNodeItIsGiven() {
        // The node takes longitude before latitude.
        BNRoutePlanNode node = new BNRoutePlanNode(113.93, 22.533, "南山实验学校", null,
                BNRoutePlanNode.CoordinateType.GCJ02);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BNavigatorActivity.class)
                .putExtra(NaviRoutePlanActivity.ROUTE_PLAN_NODE, node);
        BNavigatorActivity navi = Robolectric.buildActivity(BNavigatorActivity.class, intent).setup().get();
        // The text puts latitude first with six decimals: 22.533 shows as 22.533000 and 113.93 as
        // 113.930000.
        assertEquals("导航：南山实验学校（22.533000，113.930000）",
                ((TextView) navi.findViewById(R.id.navi_node_tv)).getText().toString());
    }
}
