/*
 * Lists the guardians bound to the device in mAck.sn and lets an admin add guardians, unbind them,
 * or hand the admin role to another guardian. The shared list backs the adapter and is changed in
 * place. A load replaces its contents, an unbind removes one entry, and a successful add reloads
 * page 1. isAdmin is read from SPUtils once in onCreate and decides which controls appear and
 * which row clicks do anything. Picking a contact from the add dialog closes it, and
 * onActivityResult opens a fresh one prefilled with the chosen number and name. A successful
 * transfer clears the stored admin flag, sends a broadcast and closes the screen.
 */
package com.quarirex.vbaby.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quarirex.vbaby.BaseActivity;
import com.quarirex.vbaby.adapter.CommonAdapter;
import com.quarirex.vbaby.adapter.ViewHolder;
import com.quarirex.vbaby.entity.GuardianInfo;
import com.quarirex.vbaby.networkmanager.HttpResultParser;
import com.quarirex.vbaby.networkmanager.NetResult;
import com.quarirex.vbaby.networkmanager.NetWorkManager;
import com.quarirex.vbaby.utils.CommonHelper;
import com.quarirex.vbaby.utils.DensityUtil;
import com.quarirex.vbaby.utils.SPUtils;
import com.quarirex.vbaby.utils.ToastUtils;
import com.quarirex.vbaby.utils.ValidationUtils;
import com.quarirex.vbaby.utils.bitmapmanager.BitmapCacheManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.txtws.lvmeng.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GuardianActivity extends BaseActivity implements
		View.OnClickListener {
	private ListView listView;
	private Button btnTransferAdmin;
	private CommonAdapter<GuardianInfo> adapter;
	/**
	 * Read once at startup. After a successful transfer it is not updated, because the screen
	 * finishes instead.
	 */
	private boolean isAdmin = false;
	/**
	 * The same instance is handed to the adapter, so every change here only shows after
	 * notifyDataSetChanged.
	 */
	private List<GuardianInfo> list = new ArrayList<GuardianInfo>();
	/**
	 * Only ever set to 1, and every request asks for the first page of mPageSize rows.
	 */
	private int mCurPage = 1;
	private int mPageSize = 50;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guardian);
		isAdmin = SPUtils.getBooleanValue(this, "isAdmin", false);
		initTitleBar();
		listView = (ListView) fView(R.id.guardian_lv);
		btnTransferAdmin = (Button) findViewById(R.id.transfer_admin_btn);
		btnTransferAdmin.setOnClickListener(this);
		// Nothing here hides the button for non-admins, so its default visibility comes from the
		// layout.
		if (isAdmin) {
			btnTransferAdmin.setVisibility(View.VISIBLE);
		}
		// The adapter must exist before the first load, because the load callback calls
		// adapter.notifyDataSetChanged.
		setAdapter();
		initData(mCurPage);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.transfer_admin_btn:
			// The transfer dialog offers only entries whose role is not "0", so a list of one
			// entry has no one to offer.
			if (list.size() > 1)
				showTransferAdminDialog();
			else
				ToastUtils.showLong(this, R.string.dont_have_other_guardian);
			break;

		default:
			break;
		}
	}

	private void initData(int curPage) {
		CommonHelper.showProgress(this,
				getString(R.string.guardian_list_uploading));
		// Requests page curPage, up to mPageSize rows, for the current device.
		NetWorkManager.getInstance().loadGuardianList(mAck.sn, curPage,
				mPageSize, new NetResult() {

					@Override
					public void onResult(int callingId, int reNet,
							byte[] sourceData) {
						CommonHelper.closeProgress();

						try {
							if (sourceData != null) {

								JSONObject obj = new JSONObject(new String(
										sourceData));
								if (obj != null) {
									String retCode = obj.getString("retCode");
									String message = obj.getString("message");
									if ("0".equals(retCode)) {
										List<GuardianInfo> guardianList = HttpResultParser
												.parseGuardian(obj
														.getString("data"));
										// A null or empty parse keeps the rows already shown. A
										// non-empty one replaces them all.
										if (guardianList != null && guardianList.size() > 0) {
											list.clear();
											for (GuardianInfo info : guardianList) {
												list.add(info);
											}
											adapter.notifyDataSetChanged();
										}

									} else {
										ToastUtils.showLong(
												GuardianActivity.this, message);
									}
								}
							}
						} catch (JSONException e) {
							// Reached when the reply is not JSON or lacks "retCode", "message" or
							// "data", since getString throws on a missing key. A null reply skips
							// this block and shows nothing.
							ToastUtils.showLong(GuardianActivity.this,
									R.string.guardian_list_upload_fail);
						}
					}
				});
	}

	private void setAdapter() {
		adapter = new CommonAdapter<GuardianInfo>(this, list,
				R.layout.item_guardian) {

			@Override
			public void convert(ViewHolder holder, final GuardianInfo item) {
				// Role "0" rows always get the admin badge. For other roles an admin sees the
				// unbind marker and a non-admin sees neither icon nor label.
				if ("0".equals(item.getRole())) {
					holder.setImageView(R.id.mark_iv, R.drawable.icon_admin);
					holder.setTextView(R.id.tv_marker, R.string.admin);
					holder.getTextView(R.id.tv_marker).setVisibility(
							View.VISIBLE);
				} else {
					if (isAdmin) {
						holder.setImageView(R.id.mark_iv,
								R.drawable.btn_guard_unbind);
						holder.setTextView(R.id.tv_marker, R.string.unbind_guard);
						holder.getTextView(R.id.tv_marker).setVisibility(
								View.VISIBLE);
					} else {
						// Views are recycled, so the icon and label are cleared or hidden here
						// rather than left from a previous row.
						holder.setImageView(R.id.mark_iv, null);
						holder.getTextView(R.id.tv_marker)
								.setVisibility(View.GONE);
					}
				}
				// The ids are compared as strings. The current user's row reads as the "me" text
				// followed by the relation in brackets, e.g. relation "Dad" becomes me(Dad).
				if (String.valueOf(mAck.userId).equals(item.getUserId())) {
					holder.setTextView(R.id.relation_tv, new StringBuilder(
							getString(R.string.me)).append("(")
							.append(item.getRelation()).append(")").toString());
				} else {
					holder.setTextView(R.id.relation_tv, item.getRelation());
				}
				holder.setTextView(R.id.account_tv, item.getMobileno());
				loadHeadIcon(holder.getImageView(R.id.head_icon_iv),
						item.getHeadIconPath(), item.getSex());
				// The listener is reset on every bind so a recycled view captures the current
				// item. It only acts when an admin taps a role "1" row.
				holder.getImageView(R.id.mark_iv).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								if (isAdmin && "1".equals(item
										.getRole())) {
									showUnbindGuardianDialog(item);
								}
							}
						});
			}
		};
		listView.setAdapter(adapter);
	}

	/**
	 * Sex "1" gets the male placeholder and any other value, including null, the female one. With
	 * a path, the image loads through BitmapCacheManager and that same placeholder is used if
	 * loading fails.
	 */
	private void loadHeadIcon(ImageView ivHeadIcon, String path, String sex) {
		if (TextUtils.isEmpty(path)) {
			if ("1".equals(sex)) {
				ivHeadIcon.setImageResource(R.drawable.ic_user_male);
			} else {
				ivHeadIcon.setImageResource(R.drawable.ic_user_lady);
			}

		} else {
			Drawable drawable = null;
			if ("1".equals(sex)) {
				drawable = getResources()
						.getDrawable(R.drawable.ic_user_male);
			} else {
				drawable = getResources()
						.getDrawable(R.drawable.ic_user_lady);
			}
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showImageOnFail(drawable).build();
			BitmapCacheManager.getInstance(this).displayImage(path, ivHeadIcon,
					options);
		}
	}

	private void showUnbindGuardianDialog(final GuardianInfo info) {
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_message,
				null);
		((TextView) view.findViewById(R.id.dialog_title))
				.setText(R.string.guardian_unbind_message);
		Button btnConfirm = (Button) view.findViewById(R.id.dialog_ok_btn);
		Button btnCancel = (Button) view.findViewById(R.id.dialog_cancel_btn);
		final AlertDialog builder = new AlertDialog.Builder(this,
				AlertDialog.THEME_HOLO_LIGHT).setView(view).create();
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The request is sent and the dialog closes at once, without waiting for the
				// reply.
				unBindGuardian(info);
				builder.dismiss();
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				builder.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * Name and phone are null when opened from the title bar and prefilled when reopened after a
	 * contact pick.
	 */
	private void showAddGuardianDialog(String name, String phone) {
		View view = LayoutInflater.from(this).inflate(
				R.layout.dialog_add_guardian, null);
		final EditText etName = (EditText) view
				.findViewById(R.id.nick_name_edt);
		final EditText etPhone = (EditText) view
				.findViewById(R.id.phone_num_edt);
		etName.setText(name);
		etPhone.setText(phone);
		ImageView ivContacts = (ImageView) view
				.findViewById(R.id.get_phone_num_iv);
		Button btnConfirm = (Button) view.findViewById(R.id.dialog_ok_btn);
		Button btnCancel = (Button) view.findViewById(R.id.dialog_cancel_btn);
		final AlertDialog builder = new AlertDialog.Builder(this,
				AlertDialog.THEME_HOLO_LIGHT).setView(view).create();
		ivContacts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK,
						ContactsContract.Contacts.CONTENT_URI);
				// Request code 1 is not checked in onActivityResult, which reacts to any
				// RESULT_OK. The dialog is dismissed because a new one is built from the picked
				// contact, so anything typed so far is dropped.
				startActivityForResult(intent, 1);
				builder.dismiss();
			}
		});
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String relation = etName.getText().toString();
				String mobileno = etPhone.getText().toString();
				// An empty relation is reported first. The phone is only checked for emptiness
				// once a relation has been entered.
				if (TextUtils.isEmpty(relation) || TextUtils.isEmpty(mobileno)) {
					if (TextUtils.isEmpty(relation))
						ToastUtils.showLong(GuardianActivity.this,
								R.string.entry_device_relation1);
					else if (TextUtils.isEmpty(mobileno))
						ToastUtils.showLong(GuardianActivity.this,
								R.string.entry_num1);
				} else {
					// An invalid number keeps the dialog open so the user can correct it.
					if (ValidationUtils.isMobileNO(mobileno)) {
						addGuardian(relation, mobileno);
						builder.dismiss();
					} else {
						ToastUtils.showLong(GuardianActivity.this,
								R.string.entry_correct_phone_num);
					}
				}
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				builder.dismiss();
			}
		});
		builder.show();
	}

	private void showTransferAdminDialog() {
		View view = LayoutInflater.from(this).inflate(
				R.layout.dialog_transfer_admin, null);
		final RadioGroup radioGroup = (RadioGroup) view
				.findViewById(R.id.guardian_rg);
		Button btnConfirm = (Button) view.findViewById(R.id.dialog_ok_btn);
		Button btnCancel = (Button) view.findViewById(R.id.dialog_cancel_btn);
		// Each guardian whose role is not "0" becomes one radio button, and its id is its position
		// in the list.
		for (int i = 0; i < list.size(); i++) {
			final GuardianInfo info = list.get(i);
			if (!"0".equals(info.getRole())) {
				RadioButton radioButton = new RadioButton(this);
				radioButton.setButtonDrawable(R.drawable.check_btn_s);
				radioButton.setText(new StringBuilder().append(info.getRelation()).append("(").append(info.getMobileno()).append(")").toString());
				radioButton.setTextColor(Color.BLACK);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(this, 40));
				radioButton.setLayoutParams(params);
				// the list index doubles as the button id
				radioButton.setId(i);
				radioGroup.addView(radioButton);
				// The divider test uses list positions, not the number of candidates. A divider
				// follows each candidate except the one at the last list position.
				if (i < list.size() - 1) {
					ImageView line = new ImageView(this);
					RadioGroup.LayoutParams pm = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, 1);
					line.setBackgroundColor(Color.rgb(169, 169, 169));
					line.setLayoutParams(pm);
					radioGroup.addView(line);
				}
			}
		}
		final AlertDialog builder = new AlertDialog.Builder(this,
				AlertDialog.THEME_HOLO_LIGHT).setView(view).create();
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getCheckedRadioButtonId returns -1 when nothing is chosen, so confirming without
				// a choice just closes the dialog. Choosing the button with id 2 transfers to
				// list.get(2).
				int index = radioGroup.getCheckedRadioButtonId();
				if (index >= 0) {
					final GuardianInfo info = list.get(index);
					transferAdmin(info);
				}
				builder.dismiss();
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				builder.dismiss();
			}
		});
		builder.show();
	}

	private void unBindGuardian(final GuardianInfo info) {
		// Unlike the other requests, no progress dialog is shown for this one.
		NetWorkManager
				.getInstance()
				.unBindDevice(info.getUserId(), mAck.sn, "2",
						"1", "2", new NetResult() {

							@Override
							public void onResult(int aCallingId, int aReNet,
									byte[] aRawData) {

								if (null != aRawData) {
									try {
										JSONObject obj = new JSONObject(
												new String(aRawData));
										if (obj != null) {
											String retCode = obj
													.getString("retCode");
											String msg = obj
													.getString("message");
											if ("0"
													.equals(retCode)) {
												ToastUtils
														.showLong(
																GuardianActivity.this,
																R.string.unbind_success);
												// info is the same object bound to the row, so it is
												// removed locally without reloading the list.
												list.remove(info);
												adapter.notifyDataSetChanged();
											} else {
												if (!TextUtils.isEmpty(msg))
													ToastUtils
															.showLong(
																	GuardianActivity.this,
																	msg);
												else
													ToastUtils
															.showLong(
																	GuardianActivity.this,
																	R.string.unbind_fail);

											}
										}
									} catch (JSONException e) {
										// A malformed reply is only logged, with no toast.
										e.printStackTrace();
									}
								} else {
									ToastUtils.showLong(GuardianActivity.this,
											R.string.unbind_fail);
								}
							}
						});
	}

	private void addGuardian(final String relation, final String mobileno) {
		CommonHelper.showProgress(this, getString(R.string.adding_guardian));
		NetWorkManager.getInstance().addGuardian(mAck.sn, relation, mobileno,
				new NetResult() {

					@Override
					public void onResult(int callingId, int reNet,
							byte[] sourceData) {
						CommonHelper.closeProgress();
						// Stays "false" unless a successful reply carries a data object with a
						// sendMsg field.
						String sendMsg = "false";
						if (sourceData != null) {
							try {
								JSONObject jo = new JSONObject(new String(
										sourceData));
								String retCode = jo.getString("retCode");
								String message = jo.getString("message");
								String smsContent = null;
								if ("0"
										.equals(retCode)) {
									JSONObject obj = jo.optJSONObject("data");
									if (obj != null) {
										sendMsg = obj.optString("sendMsg",
												"false");
										// getString throws when "content" is missing, which sends
										// an otherwise successful reply to the catch below with no
										// toast or reload.
										smsContent = obj.getString("content");
									}
									// Opens the SMS composer addressed to the new guardian's
									// number with the server-supplied text. This happens only when
									// the server says "true" and the text is non-empty.
									if ("true".equals(sendMsg)
											&& !TextUtils.isEmpty(smsContent)) {
										Uri uri = Uri.parse("smsto:"
												+ mobileno);
										Intent intent = new Intent(
												Intent.ACTION_SENDTO, uri);
										intent.putExtra("sms_body", smsContent);
										startActivity(intent);
									}
									ToastUtils.showLong(GuardianActivity.this,
											getString(R.string.add_success));
									// Reloads from page 1 so the new guardian appears, since
									// nothing is inserted locally.
									mCurPage = 1;
									initData(mCurPage);
								} else {
									if (!TextUtils.isEmpty(message))
										ToastUtils.showLong(
												GuardianActivity.this, message);
									else
										ToastUtils.showLong(
												GuardianActivity.this,
												getString(R.string.add_fail));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
	}

	private void transferAdmin(final GuardianInfo info) {
		CommonHelper
				.showProgress(this, getString(R.string.changeing_admin));
		// Sends the device sn, the chosen guardian's user id and the current user's id.
		NetWorkManager.getInstance().transferAdmin(mAck.sn,
				info.getUserId(), mAck.userId,
				new NetResult() {

					@Override
					public void onResult(int aCallingId, int aReNet,
							byte[] aRawData) {
						CommonHelper.closeProgress();

						if (null != aRawData) {
							try {
								JSONObject jo = new JSONObject(new String(
										aRawData));
								if (jo != null) {
									String retCode = jo.getString("retCode");
									String message = jo.getString("message");
									if ("0"
											.equals(retCode)) {
										// Clears the local admin flag so screens reading isAdmin
										// later treat this user as an ordinary guardian.
										SPUtils.setBooleanValue(
												GuardianActivity.this,
												"isAdmin", false);
										ToastUtils.showLong(
												GuardianActivity.this,
												R.string.transfer_success);
										sendBroadcast(new Intent(
												"LvMeng_action_change_sn"));
										finish();
									} else {
										if (!TextUtils.isEmpty(message))
											ToastUtils.showLong(
													GuardianActivity.this,
													message);
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			Uri contactData = data.getData();
			// The cursor is moved to the picked contact's row before getContactPhone reads its
			// columns.
			Cursor c = managedQuery(contactData, null, null, null, null);
			c.moveToFirst();
			String info = getContactPhone(c);
			String phoneNum = null;
			String phoneName = null;
			try {
				// getContactPhone returns "number,name". "138 0000 0000,Dad" gives "13800000000"
				// and "Dad". With no phone and no name the result is ",", which splits to an empty
				// array. Indexing it throws, so both values stay null and the dialog opens empty.
				phoneNum = info.split(",")[0].replace(" ", "");
				phoneName = info.split(",")[1];
			} catch (Exception e) {
				e.printStackTrace();
			}
			showAddGuardianDialog(phoneName, phoneNum);
		}
	}

	/**
	 * Reads every phone row of the contact when HAS_PHONE_NUMBER is positive. The last mobile-type
	 * number wins, and the name comes from the last row read. Either part of the result may be
	 * empty, e.g. ",Dad" when the contact has no mobile number.
	 */
	private String getContactPhone(Cursor cursor) {
		int phoneColumn = cursor
				.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER);
		int phoneNum = cursor.getInt(phoneColumn);
		String phoneResult = "";
		String phoneName = "";
		if (phoneNum > 0) {
			int idColumn = cursor.getColumnIndex(ContactsContract.Contacts._ID);
			String contactId = cursor.getString(idColumn);
			Cursor phones = getContentResolver().query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
					new String[] { contactId }, null);

			if (phones.moveToFirst()) {
				while (phones.isAfterLast() == false) {
					int index = phones
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
					int nameIndex = phones
							.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
					int typeindex = phones
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
					int phone_type = phones.getInt(typeindex);
					String phoneNumber = phones.getString(index);
					phoneName = phones.getString(nameIndex);
					switch (phone_type) {
					case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
						phoneResult = phoneNumber;
						break;
					}
					phones.moveToNext();
				}
			}
			// The phone cursor is closed here because it is not a managed query.
			if (!phones.isClosed()) {
				phones.close();
			}
		}
		return phoneResult + "," + phoneName;
	}

	private void initTitleBar() {
		TextView tvTitle = (TextView) findViewById(R.id.title_tv);
		tvTitle.setText(R.string.guardian);
		Button btnRight = (Button) fView(R.id.right_btn);
		// The add button is shown only to admins. It opens an empty add dialog.
		btnRight.setBackgroundResource(R.drawable.ic_right_add);
		btnRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddGuardianDialog(null, null);
			}
		});
		if (isAdmin) {
			btnRight.setVisibility(View.VISIBLE);
		}
		findViewById(R.id.left_back_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						finish();
					}
				});
	}

	@Override
	protected void onDestroy() {
		// Closes any progress dialog still showing from a pending load, add or transfer.
		CommonHelper.closeProgress();
		super.onDestroy();
	}

}
