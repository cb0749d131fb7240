// 导航界面的替身：百度导航SDK的诱导界面需要设备和渲染引擎，这里只显示NaviRoutePlanActivity交来的
// 路线节点(名称和坐标)，没有真正的导航。
package com.quarirex.vbaby.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.baidu.navisdk.adapter.BNRoutePlanNode;
import com.txtws.lvmeng.R;

/**
 * 导航
 */
public class BNavigatorActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bnavigator);
		((TextView) findViewById(R.id.title_tv)).setText(R.string.onekey_navigation);
		findViewById(R.id.left_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The node arrives as a Serializable extra; when it is absent, the node text keeps its
		// layout default.
		BNRoutePlanNode node = (BNRoutePlanNode) getIntent().getSerializableExtra(
				NaviRoutePlanActivity.ROUTE_PLAN_NODE);
		// The navi_node string is formatted with name, latitude and longitude in that order, so
		// its placeholders must follow the same order.
		if (node != null) {
			((TextView) findViewById(R.id.navi_node_tv)).setText(getString(R.string.navi_node,
					node.getName(), node.getLatitude(), node.getLongitude()));
		}
	}
}
