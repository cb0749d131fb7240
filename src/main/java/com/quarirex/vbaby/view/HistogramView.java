/*
 * Horizontally scrolling bar chart: one LinearLayout holds a view per adapter item. refresh
 * rebuilds it on setAdapter and whenever the adapter reports a change through the registered
 * observer, offering existing children back to the adapter for reuse.
 */
package com.quarirex.vbaby.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.quarirex.vbaby.adapter.HistogramBaseAdapter;

/**
 * 柱状图：adapter的每一项是一根柱子，从左到右横向排列，超出宽度可左右滑动
 */
public class HistogramView extends HorizontalScrollView {

	private LinearLayout mContainer;
	private HistogramBaseAdapter mAdapter;

	private DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			refresh();
		}
	};

	public HistogramView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The container is stretched to at least the visible width when there are few bars.
		setFillViewport(true);
		mContainer = new LinearLayout(context);
		mContainer.setOrientation(LinearLayout.HORIZONTAL);
		addView(mContainer, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setAdapter(HistogramBaseAdapter adapter) {
		// Unregisters from the previous adapter so its changes no longer refresh this view.
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		mAdapter.registerDataSetObserver(mObserver);
		refresh();
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		// Forwarded to the current adapter, so setAdapter must be called first.
		mAdapter.setOnItemClickListener(listener);
	}

	/**
	 * 按adapter重新排列柱子，已有的柱子交给adapter复用
	 */
	private void refresh() {
		int count = mAdapter.getCount();
		for (int i = 0; i < count; i++) {
			View old = i < mContainer.getChildCount() ? mContainer.getChildAt(i) : null;
			View child = mAdapter.getView(i, old, mContainer);
			// A different view replaces the old one at the same index; a returned old view stays
			// in place.
			if (child != old) {
				if (old != null) {
					mContainer.removeViewAt(i);
				}
				mContainer.addView(child, i);
			}
		}
		if (mContainer.getChildCount() > count) {
			// Surplus bars are dropped: with 5 children and a count of 3, two views are removed
			// from index 3.
			mContainer.removeViews(count, mContainer.getChildCount() - count);
		}
	}

	public interface OnItemClickListener {
		void onItemClick(View view, int position);
	}
}
