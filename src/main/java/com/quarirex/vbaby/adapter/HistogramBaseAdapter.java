/*
 * Adds one settable bar-click listener field for subclasses to read; it stays null until
 * setOnItemClickListener is called.
 */
package com.quarirex.vbaby.adapter;

import android.widget.BaseAdapter;

import com.quarirex.vbaby.view.HistogramView;

/**
 * 柱状图HistogramView的adapter：每一项是一根柱子，点击柱子时回调mOnItemClickListener
 */
public abstract class HistogramBaseAdapter extends BaseAdapter {

	protected HistogramView.OnItemClickListener mOnItemClickListener;

	public void setOnItemClickListener(HistogramView.OnItemClickListener listener) {
		this.mOnItemClickListener = listener;
	}
}
