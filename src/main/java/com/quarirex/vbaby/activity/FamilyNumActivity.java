/*
 * Edits the family phone list stored on the server for the device in mAck.sn. initData loads the
 * list, records the server record id and pads the list with blank entries up to MIN_SIZE. Rows are
 * shown through a swipe list whose adapter attaches edit and delete handlers to each row.
 * Additions, edits and deletions change only the in-memory mList until saveData sends the whole
 * list as JSON. Only admins can add, edit, delete or save; isAdmin is read once in onCreate.
 */
package com.quarirex.vbaby.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quarirex.vbaby.BaseActivity;
import com.quarirex.vbaby.adapter.CommonAdapter;
import com.quarirex.vbaby.adapter.ViewHolder;
import com.quarirex.vbaby.entity.Linkman;
import com.quarirex.vbaby.networkmanager.HttpResultParser;
import com.quarirex.vbaby.networkmanager.NetResult;
import com.quarirex.vbaby.networkmanager.NetWorkManager;
import com.quarirex.vbaby.utils.CommonHelper;
import com.quarirex.vbaby.utils.DensityUtil;
import com.quarirex.vbaby.utils.SPUtils;
import com.quarirex.vbaby.utils.ToastUtils;
import com.quarirex.vbaby.view.swipelistview.SwipeListView;
import com.google.gson.Gson;
import com.torteren.datacenter.aidl.HttpParam;
import com.txtws.lvmeng.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类描述：亲情号码设置界面
 */
public class FamilyNumActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Lower bound on rows: initData pads up to it, and deletion is refused once the list is this
	 * small.
	 */
	private final static int MIN_SIZE = 4;

	/**
	 * Checked only when the add button is pressed; editing an existing row never changes the
	 * count.
	 */
	private final static int MAX_SIZE = 20;

	private SwipeListView mSwipeListView;

	private CommonAdapter<Linkman> mAdapter;

	private List<Linkman> mList = new ArrayList<Linkman>();

	private Button btnAddItem;

	private Button btnConfirm;

	private boolean isAdmin = false;

	/**
	 * Server id of the family-number record, taken from the first element of the query's data
	 * array and sent back by saveData; it stays empty if the query yields no element.
	 */
	private String _id = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_family_num);
		initTitleBar();
		isAdmin = SPUtils.getBooleanValue(this, "isAdmin", false);
		initView();
		initData();
	}

	/**
	 * 功能描述：初始化控件
	 */
	private void initView() {

		btnConfirm = (Button) fView(R.id.confirm_btn);
		// The confirm button is hidden for non-admins, so they cannot reach saveData.
		if(isAdmin){
			btnConfirm.setVisibility(View.VISIBLE);
		}else{
			btnConfirm.setVisibility(View.GONE);
		}
		btnConfirm.setOnClickListener(this);
		btnAddItem = (Button) fView(R.id.right_btn);
		btnAddItem.setBackgroundResource(R.drawable.ic_right_add);
		btnAddItem.setOnClickListener(this);
		// The add button is made visible only for admins; otherwise its visibility is whatever the
		// layout sets.
		if(isAdmin){
			btnAddItem.setVisibility(View.VISIBLE);
		}

		mSwipeListView = (SwipeListView) findViewById(R.id.id_swipelistview);
		// Offset is the screen width minus DensityUtil's pixel value for 90; for example, a width
		// of 1080 and a returned 270 give an offset of 810.
		int px = DensityUtil.getScreenWidth(this) - DensityUtil.dip2px(this, 90);
		mSwipeListView.setOffsetLeft(px);	
		initAdapter();
		mSwipeListView.setAdapter(mAdapter);
	}
	
	/**
	 * 功能描述： 处理点击事件
	 * @param v
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.confirm_btn:
			saveData();
			break;
		case R.id.right_btn:
			// With 20 entries the tap does nothing and shows no message.
			if(mList.size() < MAX_SIZE){
				showEditLinkman(null);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * 功能描述：初始化适配器
	 */
	private void initAdapter(){
		mAdapter = new CommonAdapter<Linkman>(this, mList, R.layout.item_linkman) {
			@Override
			public void convert(ViewHolder holder, final Linkman item) {
				holder.setTextView(R.id.name_tv, item.alias);
				holder.getTextView(R.id.phone_tv).setHint(R.string.entry_family_num);
				holder.setTextView(R.id.phone_tv, item.number);
				//删除联系人
				 Button btnDel = holder.getButton(R.id.del_btn);
				 btnDel.setOnClickListener(new View.OnClickListener() {    
		             @Override
		             public void onClick(View v) {
		            	 if(isAdmin){
		            		// For example, with 5 entries one delete leaves 4, and a further
		            		// delete is refused while the row still closes.
		            		if(mList.size() > MIN_SIZE){
		            			delLinkman(item);
		            		}
		            		mSwipeListView.closeOpenedItems();
		            	 }else{
		            		ToastUtils.showLong(FamilyNumActivity.this, R.string.non_admin_cannot_edit);
		            	 }
		            	 // Runs for admins and non-admins alike, so any opened row closes after
		            	 // the tap.
		            	 mSwipeListView.closeOpenedItems(); 
		             }   
		         });  
				 //点击item 修改item
				 holder.getTextView(R.id.name_tv).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(isAdmin){
							showEditLinkman(item);
						}
					}
				});
				 holder.getTextView(R.id.phone_tv).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(isAdmin){
							showEditLinkman(item);
						}
					}
				});
			}
		};
	}
	
	/**
	 * 功能描述： 删除item
	 * @param item
	 */
	private void delLinkman(Linkman item){
		// Removal is local; the server sees it only when saveData runs.
		mList.remove(item);
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * 功能描述：显示编辑联系人窗口
	 * @param bean
	 */
	private void showEditLinkman(final Linkman bean) {
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_edit_linkman, null);

		final EditText etName = (EditText) view.findViewById(R.id.name_et);
		final EditText etPhone = (EditText) view.findViewById(R.id.phone_et);
		etPhone.setHint(R.string.entry_family_num);
		Button btnConfirm = (Button) view.findViewById(R.id.dialog_ok_btn);
		// A null bean means add mode with empty fields; otherwise the dialog edits that entry in
		// place.
		if (bean != null) {
			etName.setText(bean.alias);
			etPhone.setText(bean.number);
		}
		Button btnCancel = (Button) view.findViewById(R.id.dialog_cancel_btn);

		final AlertDialog dialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setView(view)
				.create();

		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = etName.getText().toString();
				String phone = etPhone.getText().toString();

				if (!TextUtils.isEmpty(name)) {
					if (!TextUtils.isEmpty(phone)) {
						// 检查是否重复（编辑时自身号码不算重复）
						if((bean != null && phone.equals(bean.number)) || !checkRepeatPhoneNum(phone)){
							if (bean != null) {
								bean.alias = name;
								bean.number = phone;
							} else {
								Linkman newBean = new Linkman();
								newBean.alias = name;
								// The new entry's grade is the list size before adding, so with 4
								// entries it gets grade 4.
								newBean.grade = mList.size();
								newBean.number = phone;
								mList.add(newBean);
							}
							// The list and the adapter change now, but nothing is sent until
							// confirm is pressed.
							mAdapter.notifyDataSetChanged();							
							dialog.dismiss();							
						}else{
							ToastUtils.showLong(FamilyNumActivity.this, R.string.exist_repeat_phone_num);
						}
					} else {
						ToastUtils.showLong(FamilyNumActivity.this, R.string.entry_family_num);
					}
				} else {
					ToastUtils.showLong(FamilyNumActivity.this, R.string.entry_name);
				}
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	/**
	 * 功能描述：检查是否有重复的号码
	 * @param phone
	 * @return
	 */
	private boolean checkRepeatPhoneNum(String phone){
		boolean flag = false; 	
		for(Linkman item : mList){
			// The comparison is an exact string match, so numbers that differ only in spacing or
			// prefix count as different.
			if(phone.equals(item.number)){
				flag = true;
				break;
			}
		}
		return flag;
	}

	/**
	 * 功能描述：初始化界面的数据
	 */
	private void initData() {
		CommonHelper.showProgress(FamilyNumActivity.this, getString(R.string.loading_family_num));
		NetWorkManager.getInstance().queryFamilyNum(mAck.sn, new NetResult() {
			@Override
			public void onResult(int callingId, int reNet, byte[] data) {
				CommonHelper.closeProgress();
				if (data != null) {
					try {
						JSONObject obj = new JSONObject(new String(data));
						if (obj != null) {
							String retCode = obj.getString("retCode");
							String message = obj.getString("message");
							// The id is read before retCode is checked, so a failing reply that
							// still carries data can set _id.
							JSONArray array = obj.optJSONArray("data");
							if (array != null && array.length() > 0) {
								JSONObject jObj = array.getJSONObject(0);
								_id = jObj.getString("id");
							}
							if ("0".equals(retCode)) {
								// 解析json数据
								List<Linkman> tempList = HttpResultParser.parseLinkMam(obj.getString("data"));
								// A null or empty parse result leaves the current list in place
								// instead of clearing it.
								if (tempList != null && tempList.size() > 0) {
									mList.clear();
									mList.addAll(tempList);
								}
								int size = mList.size();
								// For example, if the server returns 2 entries, two blank entries
								// with grades 0 and 1 are appended, giving 4.
								if(size < MIN_SIZE){
									for(int i= 0; i < MIN_SIZE - size ; i++){
										Linkman bean = new Linkman();
										bean.grade = i;
										mList.add(bean);
									}
								}
								mAdapter.notifyDataSetChanged();
							}else{
								ToastUtils.showLong(FamilyNumActivity.this, message);
							}
						}
					} catch (JSONException e) {
						// On a parse error the list is left as it was, with no padding and no
						// message.
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * 功能描述：保存数据的到服务器
	 */
	private void saveData() {
		List<HttpParam> params = new ArrayList<HttpParam>();
		params.add(new HttpParam("userid",String.valueOf(mAck.userId)));
		params.add(new HttpParam("sn", mAck.sn));
		params.add(new HttpParam("remark", ""));
		params.add(new HttpParam("id", _id));
		// The whole list, including any blank padding entries, is serialized by Gson and sent as
		// the phone parameter.
		String phone = new Gson().toJson(mList); // 格式化数据
		params.add(new HttpParam("phone", phone));
		CommonHelper.showProgress(FamilyNumActivity.this, getString(R.string.saveing_family_num));
		NetWorkManager.getInstance().updFamilyNum(params, new NetResult() {

			@Override
			public void onResult(int callingId, int reNet, byte[] data) {
				CommonHelper.closeProgress();
				if(data != null){
					try {
						JSONObject jo = new JSONObject(new String(data));
						if(jo != null){
							String retCode = jo.getString("retCode");
							String message = jo.getString("message");
							if("0".equals(retCode)){
								if(TextUtils.isEmpty(message)){
									ToastUtils.showLong(FamilyNumActivity.this, R.string.instruction_has_been_issued);
								}else{
									ToastUtils.showLong(FamilyNumActivity.this, message);
								}
								// Only a successful save closes the screen; on failure it stays
								// open, so local edits remain.
								finish();
							}else{
								if(!TextUtils.isEmpty(message)){
									ToastUtils.showLong(FamilyNumActivity.this, message);
								}else{
									ToastUtils.showLong(FamilyNumActivity.this, R.string.save_fail);
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// getString throws JSONException when retCode or message is missing, so
						// such replies are reported as a failed save.
						ToastUtils.showLong(FamilyNumActivity.this, R.string.save_fail);
					}
				}else{
					ToastUtils.showLong(FamilyNumActivity.this, R.string.save_fail);
				}
			}				
		});
	}
	
	@Override
	protected void onDestroy() {
		// Closes any progress dialog still shown by a request whose callback has not yet run.
		CommonHelper.closeProgress();
		super.onDestroy();
	}


	/**
	 * 功能描述：初始化标题栏
	 */
	private void initTitleBar() {
		((TextView) findViewById(R.id.title_tv)).setText(R.string.family_num_set);
		findViewById(R.id.left_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

}
