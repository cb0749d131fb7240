/*
 * Wraps one inflated row for CommonAdapter. The constructor inflates the layout and stores the
 * holder as the row's tag, and get returns that tag when a row is recycled. getView caches
 * findViewById results by id in a SparseArray, and the typed getters and setters all go through
 * it.
 */
package com.quarirex.vbaby.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * CommonAdapter的item：缓存item布局里查找过的控件
 */
public class ViewHolder {
	private SparseArray<View> mViews = new SparseArray<View>();
	private View mConvertView;

	private ViewHolder(Context context, ViewGroup parent, int layoutId) {
		// Inflating against parent without attaching gives the row its parent's layout params,
		// while leaving it to the list to add the row.
		mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
		// Storing the holder as the tag is what lets get recover it from a recycled convertView.
		mConvertView.setTag(this);
	}

	/**
	 * convertView为空时新建item，否则复用它的ViewHolder
	 */
	public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId) {
		if (convertView == null) {
			return new ViewHolder(context, parent, layoutId);
		}
		// A recycled convertView must have been made by this class; otherwise its tag is not a
		// ViewHolder and the cast fails.
		return (ViewHolder) convertView.getTag();
	}

	public View getConvertView() {
		return mConvertView;
	}

	/**
	 * Looks each id up once. If an id is not found, null is stored, so the lookup runs again on
	 * the next call.
	 */
	public View getView(int viewId) {
		View view = mViews.get(viewId);
		if (view == null) {
			view = mConvertView.findViewById(viewId);
			mViews.put(viewId, view);
		}
		return view;
	}

	public TextView getTextView(int viewId) {
		return (TextView) getView(viewId);
	}

	public ImageView getImageView(int viewId) {
		return (ImageView) getView(viewId);
	}

	public Button getButton(int viewId) {
		return (Button) getView(viewId);
	}

	public void setTextView(int viewId, CharSequence text) {
		getTextView(viewId).setText(text);
	}

	public void setTextView(int viewId, int resId) {
		getTextView(viewId).setText(resId);
	}

	public void setImageView(int viewId, int resId) {
		getImageView(viewId).setImageResource(resId);
	}

	public void setImageView(int viewId, Bitmap bitmap) {
		getImageView(viewId).setImageBitmap(bitmap);
	}
}
