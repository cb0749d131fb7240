/*
 * Base list adapter over a list the caller owns. getView gets a ViewHolder for a new or recycled
 * row and passes it, together with the item, to the subclass's convert. Item ids are simply
 * positions.
 */
package com.quarirex.vbaby.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * 通用的列表adapter：子类只需在convert中把一条数据填到item布局上
 */
public abstract class CommonAdapter<T> extends BaseAdapter {
	protected Context mContext;
	protected List<T> mDatas;
	protected int mItemLayoutId;

	public CommonAdapter(Context context, List<T> datas, int itemLayoutId) {
		this.mContext = context;
		this.mDatas = datas;
		this.mItemLayoutId = itemLayoutId;
	}

	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public T getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// ViewHolder.get inflates a new row when convertView is null; otherwise it reuses the
		// holder stored as the row's tag.
		ViewHolder holder = ViewHolder.get(mContext, convertView, parent, mItemLayoutId);
		convert(holder, getItem(position));
		return holder.getConvertView();
	}

	/**
	 * 把item的数据设置到holder的控件上
	 */
	public abstract void convert(ViewHolder holder, T item);
}
