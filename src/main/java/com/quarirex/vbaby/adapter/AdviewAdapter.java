/*
 * Pages a fixed list of ImageViews for the guide screens. It loads page i's image from resIds[i]
 * when the page is created and drops the image when the page is removed, so resIds needs at least
 * as many entries as list.
 */
package com.quarirex.vbaby.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

/**
 * 引导页的adapter：第position页的ImageView显示resIds[position]的图片
 */
public class AdviewAdapter extends PagerAdapter {

	private List<View> list;
	private int[] resIds;

	public AdviewAdapter(Context context, List<View> list, int[] resIds) {
		this.list = list;
		this.resIds = resIds;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the view itself, so identity is enough to match a page to its
		// view.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Every element of list must be an ImageView, or this cast throws.
		ImageView iv = (ImageView) list.get(position);
		iv.setImageResource(resIds[position]);
		container.addView(iv);
		return iv;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		ImageView iv = (ImageView) list.get(position);
		container.removeView(iv);
		// 离开的页释放图片，引导图较大
		iv.setImageDrawable(null);
	}
}
