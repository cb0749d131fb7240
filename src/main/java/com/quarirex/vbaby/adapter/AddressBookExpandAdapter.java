/*
 * Adapts a two-level contact list for an ExpandableListView: groupList holds the groups and
 * childList, index for index, holds each group's contacts. Rows are bound through cached view
 * holders, and when isAdmin is set the rows expose add, edit and delete actions. Those actions
 * open dialogs that change the shared lists in place, keep each group's count string equal to its
 * child count and call notifyDataSetChanged. Picking from the phone's contacts leaves through
 * startActivityForResult on the given Activity. The public showAddWindow(name, phone) then reopens
 * the dialog for the group and contact last used.
 */
package com.quarirex.vbaby.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarirex.vbaby.entity.AddressBookChildBean;
import com.quarirex.vbaby.entity.AddressBookGroupBean;
import com.quarirex.vbaby.utils.ToastUtils;
import com.txtws.lvmeng.R;

import java.util.List;

public class AddressBookExpandAdapter extends BaseExpandableListAdapter {
	
	/**
	 * Kept as an Activity rather than a plain Context because the contact picker needs
	 * startActivityForResult.
	 */
	private Activity context;
	
	private List<AddressBookGroupBean> groupList;
	/**
	 * Must hold one list per group, in the same order as groupList; getChildrenCount, getChild and
	 * every dialog index it by groupPosition.
	 */
	private List<List<AddressBookChildBean>> childList;
	
	/**
	 * Gates the add, edit and delete actions; it is fixed for the adapter's life.
	 */
	private boolean isAdmin;
	
	public AddressBookExpandAdapter(Activity activity,List<AddressBookGroupBean> groups, List<List<AddressBookChildBean>> childs,boolean isAdmin){
		this.isAdmin = isAdmin;
		this.context = activity;
		this.groupList = groups;
		this.childList = childs;
	}
		
	@Override
	public int getGroupCount() {
		return groupList.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return childList.get(groupPosition).size();
	}

	@Override
	public AddressBookGroupBean getGroup(int groupPosition) {
		return groupList.get(groupPosition);
	}

	@Override
	public AddressBookChildBean getChild(int groupPosition, int childPosition) {
		return childList.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions, so a child id repeats across groups; hasStableIds reports false
		// to match.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
		final AddressBookGroupBean groupBean = getGroup(groupPosition);
		ViewHolderGroup holderGroup = null;
		if (convertView == null){
			convertView = LayoutInflater.from(context).inflate(R.layout.item_addressbook_group, null);
			holderGroup = new ViewHolderGroup(convertView);
			convertView.setTag(holderGroup);
		}else{
			holderGroup = (ViewHolderGroup) convertView.getTag();
		}
		// The arrow drawable follows expansion: address_arrow_d when open, address_arrow_n when
		// closed.
		if (isExpanded){
			holderGroup.iv_arrow.setBackgroundResource(R.drawable.address_arrow_d);
		}else{
			holderGroup.iv_arrow.setBackgroundResource(R.drawable.address_arrow_n);
		}
		holderGroup.tv_content.setText(groupBean.content);
		// The count is shown in brackets, e.g. "( 3 )".
		holderGroup.tv_count.setText("( "+groupBean.count + " )");
		holderGroup.tv_title.setText(groupBean.title);
		if(isAdmin){
			holderGroup.ll_add.setVisibility(View.VISIBLE);
		}else{
			// INVISIBLE hides the add area but keeps its space in the row, and a hidden view
			// receives no taps.
			holderGroup.ll_add.setVisibility(View.INVISIBLE);
		}
		
		holderGroup.ll_add.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// count must be a decimal string; with MaxSize 5, a count of "4" opens the add
				// dialog and "5" shows the group's warning instead.
				int count = Integer.valueOf(groupBean.count);
				if (count < groupBean.MaxSize){
					showAddWindow(groupPosition,null,null,null);
				}else{
					ToastUtils.showShort(context, groupBean.warning);
				}
			}
		});
		return convertView;
	}
	
	/**
	 * Group and contact of the last dialog opened, kept so the two-string overload can reopen it
	 * after the contact picker returns.
	 */
	private int curGroupPosition = -1;
	private AddressBookChildBean curChildBean = null;
	
	/**
	 * Must follow a call of the four-argument overload, which records curGroupPosition and
	 * curChildBean.
	 */
	public void showAddWindow(String name,String phone){
		showAddWindow(curGroupPosition,curChildBean,name,phone);
	}
	
	/**
	 * A null childBean means a new contact is added to the group; otherwise the dialog edits that
	 * contact in place.
	 */
	protected void showAddWindow(final int groupPosition,final AddressBookChildBean childBean,
			String name, String phone) {
		this.curGroupPosition = groupPosition;
		this.curChildBean = childBean;
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_edit_linkman, null);
		
		LinearLayout layout = (LinearLayout) view.findViewById(R.id.layout);
		layout.setPadding(0, 15, 0, 0);
		
		final EditText et_name = (EditText) view.findViewById(R.id.name_et);
		final EditText et_phone = (EditText) view.findViewById(R.id.phone_et);
		Button btnConfirm = (Button) view.findViewById(R.id.dialog_ok_btn);
		Button btnCancel = (Button) view.findViewById(R.id.dialog_cancel_btn);
		ImageView ivContacts = (ImageView) view.findViewById(R.id.get_phone_num_iv);
		
		Drawable drawable_left = context.getResources().getDrawable(R.drawable.address_name);
		et_name.setHint(context.getString(R.string.entry_name));
		et_name.setCompoundDrawablesWithIntrinsicBounds(drawable_left,
				null, null, null);
		et_name.setCompoundDrawablePadding(20);
		Drawable drawable_phone = context.getResources().getDrawable(R.drawable.address_phone);
		et_phone.setCompoundDrawablesWithIntrinsicBounds(drawable_phone,
				null, null, null);
		et_phone.setCompoundDrawablePadding(20);
		et_phone.setHint(context.getString(R.string.entry_num));
		
		// Passed-in values win: a picked name replaces the contact's alias, while an empty one
		// falls back to the alias; the phone field works the same way.
		if (childBean != null && TextUtils.isEmpty(name)){
			et_name.setText(childBean.alias);
		}else{
			et_name.setText(name);
		}
		
		if (childBean != null && TextUtils.isEmpty(phone)){
			et_phone.setText(childBean.number);
		}else{
			et_phone.setText(phone);
		}
		
		final AlertDialog dialog = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).setView(view).create();
		
		btnConfirm.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String name = et_name.getText().toString();
				String phone = et_phone.getText().toString();
				// Name is checked before phone, so with both empty only the name prompt appears
				// and the dialog stays open.
				if (TextUtils.isEmpty(name)){
					ToastUtils.showLong(context, R.string.entry_nickname1);
				}else if(TextUtils.isEmpty(phone)){
					ToastUtils.showLong(context, R.string.entry_num1);
				}else{
					// Editing writes straight into the existing bean and leaves the group count
					// unchanged.
					if (childBean != null){
						childBean.alias = name;
						childBean.number = phone;
						notifyDataSetChanged();
					}else{
						AddressBookGroupBean group = getGroup(groupPosition);
						List<AddressBookChildBean> children = childList.get(groupPosition);
						AddressBookChildBean childBean = new AddressBookChildBean();
						childBean.alias = name;
						childBean.number = phone;
						// New contacts get the grade after the current size, e.g. 2 existing
						// contacts give grade 3, and source "2".
						childBean.grade = children.size()+1;
						childBean.source = "2";
						children.add(childBean);
						
						// Keep the displayed count equal to the child list size.
						group.count = String.valueOf(children.size());
						
						notifyDataSetChanged();
					}
					dialog.dismiss();
				}
			}
		});
		
		btnCancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		ivContacts.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 // Opens the system contact picker with request code 1 and dismisses the dialog;
				 // the recorded group and contact stay set for the reopen.
				 Intent intent =new Intent(Intent.ACTION_PICK,ContactsContract.Contacts.CONTENT_URI);
				 context.startActivityForResult(intent, 1);
				 dialog.dismiss();
			}
		});
		
		dialog.show();
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		final AddressBookChildBean childBean = getChild(groupPosition, childPosition);
		ViewHolderChild holderChild = null;
		if (convertView == null){
			convertView = LayoutInflater.from(context).inflate(R.layout.item_address_child, null);
			holderChild = new ViewHolderChild(convertView);
			convertView.setTag(holderChild);
		}else{
			holderChild = (ViewHolderChild) convertView.getTag();
		}
		
		holderChild.tv_name.setText(childBean.alias);
		holderChild.tv_phone.setText(childBean.number);
		
		holderChild.rl_child.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only admins can open the edit dialog by tapping a contact.
				if (isAdmin){
					showAddWindow(groupPosition,childBean,null,null);
				}
			}
		});
		
		if (isAdmin){
			holderChild.iv_del.setVisibility(View.VISIBLE);
		}else{
			holderChild.iv_del.setVisibility(View.INVISIBLE);
		}
		
		// The delete listener is set on every row; non-admins cannot reach it because the icon is
		// invisible.
		holderChild.iv_del.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDelDialog(groupPosition,childPosition);
			}
		});
		
		// Source "1" shows the watch_check marker; any other source, including "2" for contacts
		// added here, hides it with GONE.
		if ("1".equals(childBean.source)){
			holderChild.watch_check.setVisibility(View.VISIBLE);
		}else{
			holderChild.watch_check.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	
	private void showDelDialog(final int groupPosition,final int childPosition) {
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_message, null);
		TextView tv_title = (TextView) view.findViewById(R.id.dialog_title);
		tv_title.setText(R.string.del_num);
		
		final AlertDialog dialog = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).setView(view).create();
		
		view.findViewById(R.id.dialog_ok_btn).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// childPosition was captured when the row was bound, and that index is removed
				// from this group's list.
				List<AddressBookChildBean> children = childList.get(groupPosition);
				children.remove(childPosition);
				
				AddressBookGroupBean group = getGroup(groupPosition);
				// Grades of the remaining contacts are not renumbered; only the count follows the
				// new size.
				group.count = String.valueOf(children.size());
				
				notifyDataSetChanged();
				dialog.dismiss();
			}
		});
		
		view.findViewById(R.id.dialog_cancel_btn).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	/**
	 * Caches the group row's views once per inflated view, so later binds skip findViewById.
	 */
	class ViewHolderGroup{
		TextView tv_content;
		TextView tv_count;
		TextView tv_title;
		LinearLayout ll_add;
		ImageView iv_arrow;
		public ViewHolderGroup(View view) {
			tv_content = (TextView) view.findViewById(R.id.tv_content);
	    	tv_count = (TextView) view.findViewById(R.id.tv_count);
	    	tv_title = (TextView) view.findViewById(R.id.tv_title);
	    	ll_add = (LinearLayout) view.findViewById(R.id.ll_add);
	    	iv_arrow = (ImageView) view.findViewById(R.id.iv_left_arrow);
		}
	}
	
	/**
	 * Caches the contact row's views the same way, kept in the row's tag.
	 */
	class ViewHolderChild{
		TextView tv_content;
		TextView tv_name;
		TextView tv_phone;
		RelativeLayout rl_child;
		ImageView iv_del;
		ImageView watch_check;
		public ViewHolderChild(View view) {
			tv_content = (TextView) view.findViewById(R.id.tv_content);
			tv_name = (TextView) view.findViewById(R.id.tv_name);
			tv_phone = (TextView) view.findViewById(R.id.tv_phone);
			rl_child = (RelativeLayout) view.findViewById(R.id.rl_child);
			iv_del = (ImageView) view.findViewById(R.id.iv_del);
			watch_check = (ImageView) view.findViewById(R.id.iv_watch_check);
		}
	}
}
