/*
 * Shows the watch's contact book as three expandable groups: family numbers, whitelist and
 * friends. The groups are filled first from the local database and then from the server, and the
 * save button that sends edits back is visible only to an admin. Group i has its header in
 * mGroupList, its children in mChildList and its server key in GROUP_KEYS, all at the same index,
 * and that index as a string is also the type of its local rows. After a successful server load or
 * save, saveLocal rewrites the local copy from mChildList. A contact picked from the phone returns
 * through onActivityResult and goes to the adapter's add window.
 */
package com.quarirex.vbaby.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.quarirex.vbaby.BaseActivity;
import com.quarirex.vbaby.adapter.AddressBookExpandAdapter;
import com.quarirex.vbaby.database.AddressBookOpener;
import com.quarirex.vbaby.entity.AddressBookChildBean;
import com.quarirex.vbaby.entity.AddressBookGroupBean;
import com.quarirex.vbaby.networkmanager.HttpResultParser;
import com.quarirex.vbaby.networkmanager.NetResult;
import com.quarirex.vbaby.networkmanager.NetWorkManager;
import com.quarirex.vbaby.utils.CommonHelper;
import com.quarirex.vbaby.utils.SPUtils;
import com.quarirex.vbaby.utils.ToastUtils;
import com.google.gson.Gson;
import com.torteren.datacenter.aidl.HttpParam;
import com.txtws.lvmeng.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 宝贝通讯录：亲情号码、白名单、好友三组, 管理员可以增删改后保存到手表
 */
public class AddressBookActivity extends BaseActivity implements View.OnClickListener {

	/** 每组号码的上限 */
	private static final int MAX_SIZE = 20;
	/** 三组在服务器数据里的名称, 下标同时是本地数据库里的分组类型 */
	private static final String[] GROUP_KEYS = { "dearphone", "whitephone", "friendphone" };
	/**
	 * Header strings for each group, in the same order as GROUP_KEYS; onCreate reads this array,
	 * GROUP_CONTENTS and GROUP_KEYS with one loop index, so all three must keep the same length
	 * and order.
	 */
	private static final int[] GROUP_TITLES = { R.string.family_num_set, R.string.address_book_white,
			R.string.address_book_friend };
	private static final int[] GROUP_CONTENTS = { R.string.address_book_dear_content,
			R.string.address_book_white_content, R.string.address_book_friend_content };

	private ExpandableListView mListView;
	private AddressBookExpandAdapter mAdapter;
	/**
	 * Both lists get one entry per group before the adapter is built, so group i and child list i
	 * always line up. setChildren clears and refills the inner lists in place, so the list objects
	 * handed to the adapter stay the same.
	 */
	private List<AddressBookGroupBean> mGroupList = new ArrayList<AddressBookGroupBean>();
	private List<List<AddressBookChildBean>> mChildList = new ArrayList<List<AddressBookChildBean>>();
	/**
	 * Read from preferences and false when unset; it hides the save button and is passed on to the
	 * adapter.
	 */
	private boolean isAdmin = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address_book);
		initTitleBar();
		isAdmin = SPUtils.getBooleanValue(this, "isAdmin", false);
		Button btnConfirm = (Button) fView(R.id.confirm_btn);
		btnConfirm.setVisibility(isAdmin ? View.VISIBLE : View.GONE);
		btnConfirm.setOnClickListener(this);

		for (int i = 0; i < GROUP_KEYS.length; i++) {
			AddressBookGroupBean group = new AddressBookGroupBean();
			group.title = getString(GROUP_TITLES[i]);
			group.content = getString(GROUP_CONTENTS[i]);
			group.MaxSize = MAX_SIZE;
			// The limit is formatted into the warning text, so with MAX_SIZE 20 the message names
			// 20.
			group.warning = getString(R.string.address_book_reach_max, MAX_SIZE);
			mGroupList.add(group);
			mChildList.add(new ArrayList<AddressBookChildBean>());
			// 先显示本地保存的通讯录
			setChildren(i, AddressBookOpener.getInstance(this).queryAllbyType(mAck, String.valueOf(i)));
		}
		mListView = (ExpandableListView) fView(R.id.expand_listview);
		mAdapter = new AddressBookExpandAdapter(this, mGroupList, mChildList, isAdmin);
		mListView.setAdapter(mAdapter);
		// Every group starts expanded so that all contacts show without a tap.
		for (int i = 0; i < GROUP_KEYS.length; i++) {
			mListView.expandGroup(i);
		}
		// Runs after mAdapter is assigned, because its callback calls
		// mAdapter.notifyDataSetChanged.
		initData();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.confirm_btn) {
			saveData();
		}
	}

	/**
	 * Replaces the children of one group with list, and a null list leaves the group empty. It
	 * then stores the new size as the header's count string, so 3 contacts give "3". Once the
	 * adapter exists, callers must notify it themselves.
	 */
	private void setChildren(int groupPosition, List<AddressBookChildBean> list) {
		List<AddressBookChildBean> children = mChildList.get(groupPosition);
		children.clear();
		if (list != null) {
			children.addAll(list);
		}
		mGroupList.get(groupPosition).count = String.valueOf(children.size());
	}

	/**
	 * 从服务器取通讯录, 并保存到本地
	 */
	private void initData() {
		CommonHelper.showProgress(this, R.string.pulling_data);
		NetWorkManager.getInstance().queryAddressBook(mAck.sn, mAck.userId, new NetResult() {
			@Override
			public void onResult(int callingId, int reNet, byte[] data) {
				CommonHelper.closeProgress();
				if (data != null) {
					try {
						// getString throws JSONException when retCode or message is missing, and
						// that leads to the load_fail toast; only retCode "0" counts as success.
						JSONObject jo = new JSONObject(new String(data));
						String retCode = jo.getString("retCode");
						String message = jo.getString("message");
						if ("0".equals(retCode)) {
							List<List<AddressBookChildBean>> lists = HttpResultParser.parseAddressBook(jo.getString("data"));
							// Parsed lists are applied by position: list 0 goes to family numbers,
							// 1 to whitelist and 2 to friends.
							for (int i = 0; i < lists.size(); i++) {
								setChildren(i, lists.get(i));
							}
							mAdapter.notifyDataSetChanged();
							// The local table is rewritten only after a successful load, so the
							// next opening first shows this snapshot.
							saveLocal();
						} else {
							ToastUtils.showLong(AddressBookActivity.this, message);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						ToastUtils.showLong(AddressBookActivity.this, R.string.load_fail);
					}
				} else {
					ToastUtils.showLong(AddressBookActivity.this, R.string.load_fail);
				}
			}
		});
	}

	/**
	 * Clears the stored rows for mAck before inserting, so the table holds exactly what mChildList
	 * holds, with no leftovers from earlier saves. Each contact is stored with its group index as
	 * its type string.
	 */
	private void saveLocal() {
		AddressBookOpener opener = AddressBookOpener.getInstance(this);
		opener.delAllBytype(mAck);
		for (int i = 0; i < mChildList.size(); i++) {
			for (AddressBookChildBean bean : mChildList.get(i)) {
				opener.insert(bean, mAck, String.valueOf(i));
			}
		}
	}

	/**
	 * 保存通讯录到服务器, 由服务器下发给手表
	 */
	private void saveData() {
		Gson gson = new Gson();
		List<HttpParam> params = new ArrayList<HttpParam>();
		params.add(new HttpParam("userid", String.valueOf(mAck.userId)));
		params.add(new HttpParam("sn", mAck.sn));
		// Each group is sent as a Gson JSON array of its children, under its GROUP_KEYS name.
		for (int i = 0; i < GROUP_KEYS.length; i++) {
			params.add(new HttpParam(GROUP_KEYS[i], gson.toJson(mChildList.get(i))));
		}
		CommonHelper.showProgress(this, R.string.submitting_data);
		NetWorkManager.getInstance().updAddressBook(params, new NetResult() {
			@Override
			public void onResult(int callingId, int reNet, byte[] data) {
				CommonHelper.closeProgress();
				if (data != null) {
					try {
						JSONObject jo = new JSONObject(new String(data));
						String retCode = jo.getString("retCode");
						String message = jo.getString("message");
						// On success the local copy is refreshed and the screen closes; the server
						// message is shown when present, and the default text otherwise.
						if ("0".equals(retCode)) {
							saveLocal();
							if (TextUtils.isEmpty(message)) {
								ToastUtils.showLong(AddressBookActivity.this, R.string.instruction_has_been_issued);
							} else {
								ToastUtils.showLong(AddressBookActivity.this, message);
							}
							finish();
						} else if (!TextUtils.isEmpty(message)) {
							ToastUtils.showLong(AddressBookActivity.this, message);
						} else {
							ToastUtils.showLong(AddressBookActivity.this, R.string.save_fail);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						ToastUtils.showLong(AddressBookActivity.this, R.string.save_fail);
					}
				} else {
					ToastUtils.showLong(AddressBookActivity.this, R.string.save_fail);
				}
			}
		});
	}

	/**
	 * 从手机联系人选了号码(AddressBookExpandAdapter以请求码1打开)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful pick that returns data is handled; a cancelled pick leaves the groups
		// unchanged.
		if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
			String name = null;
			String phone = null;
			// Reads the display name and _ID from the returned contact URI, then queries the phone
			// table by that id and keeps only the first number, with spaces removed ("123 4567"
			// becomes "1234567").
			Cursor c = getContentResolver().query(data.getData(), null, null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
					String contactId = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
					Cursor phones = getContentResolver().query(Phone.CONTENT_URI, null,
							Phone.CONTACT_ID + " = ?", new String[] { contactId }, null);
					if (phones != null) {
						if (phones.moveToFirst()) {
							phone = phones.getString(phones.getColumnIndex(Phone.NUMBER)).replace(" ", "");
						}
						phones.close();
					}
				}
				c.close();
			}
			// Called even when the lookup found nothing, in which case name or phone is passed as
			// null.
			mAdapter.showAddWindow(name, phone);
		}
	}

	@Override
	protected void onDestroy() {
		// Closes any progress dialog still open for a pending request before the activity goes
		// away.
		CommonHelper.closeProgress();
		super.onDestroy();
	}

	private void initTitleBar() {
		((TextView) fView(R.id.title_tv)).setText(R.string.address_book);
		fView(R.id.left_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
