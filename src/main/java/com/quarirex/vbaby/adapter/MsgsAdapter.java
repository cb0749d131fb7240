/*
 * Renders one flat list in which date headers and messages are interleaved, using two row layouts
 * chosen by flag. A message row shows time, content and an optional address, a dot whose colour
 * depends on read state, and top and bottom timeline segments chosen from lineFlag, so that the
 * rows of one day join into a single line.
 */
package com.quarirex.vbaby.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quarirex.vbaby.entity.MsgInfoDetail;
import com.txtws.lvmeng.R;

import java.util.List;

/**
 * 消息中心列表的adapter：flag为0的是日期项，为1的是一条消息，
 * 同一天的消息用时间轴串起来(lineFlag 0：当天第一条 1：中间 2：当天最后一条 3：当天只有一条)
 */
public class MsgsAdapter extends BaseAdapter {
	private static final int TYPE_DATE = 0;
	private static final int TYPE_MSG = 1;

	private Context context;
	private List<MsgInfoDetail> list;

	public MsgsAdapter(Context context, List<MsgInfoDetail> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public MsgInfoDetail getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Two view types let the list recycle date rows only into date rows and message rows only
		// into message rows, so the tag cast below always finds a ViewHolder.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Any flag other than 0 is treated as a message.
		return getItem(position).flag == 0 ? TYPE_DATE : TYPE_MSG;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MsgInfoDetail bean = getItem(position);
		if (getItemViewType(position) == TYPE_DATE) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.item_msg_date, null);
			}
			((TextView) convertView.findViewById(R.id.msg_date_tv)).setText(bean.date);
			return convertView;
		}
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_msg, null);
			holder = new ViewHolder();
			holder.tv_time = (TextView) convertView.findViewById(R.id.msg_time_tv);
			holder.tv_content = (TextView) convertView.findViewById(R.id.msg_content_tv);
			holder.tv_address = (TextView) convertView.findViewById(R.id.msg_address_tv);
			holder.v_dot = convertView.findViewById(R.id.msg_dot_v);
			holder.v_line_top = convertView.findViewById(R.id.msg_line_top_v);
			holder.v_line_bottom = convertView.findViewById(R.id.msg_line_bottom_v);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.tv_time.setText(bean.locTime);
		holder.tv_content.setText(bean.msgContent);
		// Visibility is set in both branches because a recycled row keeps whatever state it had
		// before.
		if (TextUtils.isEmpty(bean.address)) {
			holder.tv_address.setVisibility(View.GONE);
		} else {
			holder.tv_address.setText(bean.address);
			holder.tv_address.setVisibility(View.VISIBLE);
		}
		// 未读的消息圆点用主题色
		holder.v_dot.setBackgroundResource(bean.isRead == 0 ? R.color.theme_color : R.color.darkgray);
		// The top segment shows for lineFlag 1 and 2, the bottom segment for 0 and 1, and lineFlag
		// 3 shows neither. A day with three messages gets 0, 1, 2: the line starts below the first
		// dot, runs through the second and ends above the third.
		holder.v_line_top.setVisibility(bean.lineFlag == 1 || bean.lineFlag == 2 ? View.VISIBLE : View.INVISIBLE);
		holder.v_line_bottom.setVisibility(bean.lineFlag == 0 || bean.lineFlag == 1 ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}

	/**
	 * Caches view lookups for message rows only; date rows call findViewById every time.
	 */
	class ViewHolder {
		TextView tv_time;
		TextView tv_content;
		TextView tv_address;
		View v_dot;
		View v_line_top;
		View v_line_bottom;
	}
}
