/*
 * Plants a new wish tree for the bound watch. A tap broadcasts the plant command's echo string and
 * posts the plant request; on success it opens WishTreeActivity on the current tree and closes.
 * isFirst blocks a second request while one is in flight, and every failure branch resets it so
 * the user can tap again.
 */
package com.quarirex.vbaby.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quarirex.vbaby.BaseActivity;
import com.quarirex.vbaby.networkmanager.NetResult;
import com.quarirex.vbaby.networkmanager.NetWorkManager;
import com.quarirex.vbaby.utils.Command;
import com.quarirex.vbaby.utils.CommonHelper;
import com.quarirex.vbaby.utils.ToastUtils;
import com.torteren.datacenter.aidl.HttpParam;
import com.txtws.lvmeng.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 种下一棵新的心愿树, 种好后进入心愿树
 */
public class CreateWishTreeActivity extends BaseActivity {

	/**
	 * True while no plant request is pending. It is set false before sending and back to true on
	 * any failure; after success it stays false because the screen finishes.
	 */
	private boolean isFirst = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_wish_tree);
		initTitleBar();
		fView(R.id.plant_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				plantWishTree();
			}
		});
	}

	private void plantWishTree() {
		// Taps made while a request is in flight are ignored.
		if (!isFirst) {
			return;
		}
		isFirst = false;
		List<HttpParam> params = new ArrayList<HttpParam>();
		params.add(new HttpParam("sn", mAck.sn));
		params.add(new HttpParam("userId", String.valueOf(mAck.userId)));
		params.add(new HttpParam("command", Command.COMMAND_WATCH_PLANT_WISHTREE.getCommand()));
		// 向手表发送指令
		sendBroadcast(new Intent("LvMeng_trigger_instruct_issued").putExtra("command",
				Command.COMMAND_WATCH_PLANT_WISHTREE.getEchoCommand()));
		// The broadcast above is sent before the server answers, so it goes out whatever the
		// result is.
		NetWorkManager.getInstance().plantWishTree(params, new NetResult() {
			@Override
			public void onResult(int callingId, int reNet, byte[] data) {
				if (data != null) {
					try {
						JSONObject jo = new JSONObject(new String(data));
						String retCode = jo.getString("retCode");
						String message = jo.getString("message");
						if ("0".equals(retCode)) {
							// 进入新的心愿树
							startActivity(new Intent(CreateWishTreeActivity.this, WishTreeActivity.class)
									.setFlags(WishTreeActivity.FLAG_CURRENT));
							finish();
						} else {
							ToastUtils.showLong(CreateWishTreeActivity.this, message);
							CommonHelper.closeProgress();
							isFirst = true;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						CommonHelper.closeProgress();
						isFirst = true;
					}
				} else {
					ToastUtils.showLong(CreateWishTreeActivity.this, R.string.request_error);
					CommonHelper.closeProgress();
					isFirst = true;
				}
			}
		});
	}

	private void initTitleBar() {
		((TextView) fView(R.id.title_tv)).setText(R.string.create_wish_tree);
		fView(R.id.left_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
