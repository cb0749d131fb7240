/*
 * Lists message type ids as single text rows built from the platform simple_list_item_1 layout. Id
 * 0 shows the "all" string, and other ids look up their names in MsgUtil.categoryInfo. When
 * categories are not loaded or the lookup returns null, the bare number is shown, so 5 displays as
 * "5".
 */
package com.quarirex.vbaby.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quarirex.vbaby.utils.MsgUtil;
import com.txtws.lvmeng.R;

import java.util.List;

/**
 * 所绑定手表的消息类型列表的adapter，类型0是【全部】
 */
public class MsgTypeAdapter extends BaseAdapter {

	private Context context;
	private List<Integer> typeIds;

	public MsgTypeAdapter(Context context, List<Integer> typeIds) {
		this.context = context;
		this.typeIds = typeIds;
	}

	@Override
	public int getCount() {
		return typeIds.size();
	}

	@Override
	public Integer getItem(int position) {
		return typeIds.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is, because only its text changes.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, null);
		}
		int typeId = getItem(position);
		String name = null;
		// 0 is matched before the category lookup, so it always shows the "all" label.
		if (typeId == 0) {
			name = context.getString(R.string.msg_type_all);
		} else if (MsgUtil.categoryInfo != null) {// 已取到的告警分类里找名称
			name = MsgUtil.getMsgCategoryName(String.valueOf(typeId), MsgUtil.categoryInfo);
		}
		((TextView) convertView.findViewById(android.R.id.text1)).setText(name != null ? name : String.valueOf(typeId));
		return convertView;
	}
}
