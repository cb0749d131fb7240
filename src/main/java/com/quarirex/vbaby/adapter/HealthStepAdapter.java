/*
 * Supplies one histogram bar per PedometerBean to a HistogramBaseAdapter host. Each bar's layout
 * weight is the bean's percentage times 100, and its colour depends on the checked flag. Taps on a
 * bar go to the inherited mOnItemClickListener with the bar's position. setDatas only swaps the
 * list, so the caller must refresh the view afterwards.
 */
package com.quarirex.vbaby.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarirex.vbaby.entity.PedometerBean;
import com.txtws.lvmeng.R;

import java.util.List;

/**
 * 每天的计步adapter
 * 
 * @Package com.quarirex.vbaby.adapter
 * @Filename HealthStepAdapter.java
 */
public class HealthStepAdapter extends HistogramBaseAdapter {
	private Context mContext;

	private List<PedometerBean> mSteps;

	public HealthStepAdapter(Context context, List<PedometerBean> steps) {
		this.mContext = context;
		this.mSteps = steps;
	}

	/**
	 * Does not notify the host; the new list appears only after the next refresh.
	 */
	public void setDatas(List<PedometerBean> steps) {
		this.mSteps = steps;
	}

	@Override
	public int getCount() {
		// A null list counts as zero bars, which keeps getItem from being called on it.
		return mSteps == null ? 0 : mSteps.size();
	}

	@Override
	public PedometerBean getItem(int position) {
		return mSteps.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (null == convertView) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.ped_time_pro, null);
			holder = new ViewHolder();

			holder.time_tv = (TextView) convertView.findViewById(R.id.time_tv);
			holder.v_histogram = convertView.findViewById(R.id.v_histogram);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final PedometerBean bean = getItem(position);

		convertView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// A percentage of 0.35 gives weight 35. The bar's height share then depends on the weights
		// of the other children in the row layout.
		float number = bean.getPercentage() * 100;
		LinearLayout.LayoutParams stepParam = (LinearLayout.LayoutParams) holder.v_histogram.getLayoutParams();
		stepParam.weight = number;
		// Unchecked bars use the theme colour and checked bars dark grey.
		if (!bean.checked) {
			holder.v_histogram.setBackgroundResource(R.color.theme_color);
		} else {
			holder.v_histogram.setBackgroundResource(R.color.darkgray);
		}
		holder.time_tv.setText(bean.stepTime);

		// position is captured as final so the listener reports the position this bar was bound
		// to.
		holder.v_histogram.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mOnItemClickListener != null) {
					mOnItemClickListener.onItemClick(v, position);
				}
			}
		});

		return convertView;
	}

	static class ViewHolder {
		TextView time_tv;
		View v_histogram;
	}

}
