/*
 * Shows a list of daily weather entries in a list or grid, one row per entry, with the day, a
 * low~high temperature in ℃, the description text and an icon. getView inflates a row only when no
 * recycled view is passed in, and caches the row's four child views in a ViewHolder stored as the
 * view's tag. getWeatherImage picks the icon from keywords in the description. When it returns -1,
 * the icon is hidden with GONE so the row closes up around it.
 */
package com.quarirex.vbaby.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarirex.vbaby.entity.WeatherBean;
import com.txtws.lvmeng.R;

import java.util.List;

public class WeatherAdapter extends BaseAdapter {
	/**
	 * Held by reference: getCount and getItem read this list directly, so changes made to it show
	 * up on the next redraw.
	 */
	List<WeatherBean.WeatherDeatil> data=null;
	Context context;
	
	public WeatherAdapter(Context context,List<WeatherBean.WeatherDeatil> data)
	{
		this.context=context;
		this.data=data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.i("info", "getview");
		WeatherBean.WeatherDeatil info=this.data.get(position);
		ViewHolder viewholder =null;
		// Only a null convertView is inflated. Otherwise the holder saved with setTag below is
		// reused, so any view passed in must have been built by this method.
		if(convertView==null)
		{
			convertView=LayoutInflater.from(context).inflate(R.layout.weather_gv_item, null);
			viewholder=new ViewHolder();
			viewholder.date= (TextView) convertView.findViewById(R.id.weather_tv_date);
			viewholder.des=(TextView) convertView.findViewById(R.id.weather_tv_des);
			viewholder.temp=(TextView) convertView.findViewById(R.id.weather_tv_temp);
			viewholder.iv=(ImageView) convertView.findViewById(R.id.weather_tv_iv);
			convertView.setTag(viewholder);
		}
		else
		{
			viewholder = (ViewHolder) convertView.getTag();
		}
		
		int imageResId = getWeatherImage(info.weather);
		// A recycled row may still carry an earlier row's icon and visibility, so both branches
		// set visibility explicitly.
		if(imageResId != -1)
		{
			viewholder.iv.setImageResource(imageResId);
			viewholder.iv.setVisibility(View.VISIBLE);
		}
		else
		{
			viewholder.iv.setVisibility(View.GONE);
		}
		
		viewholder.date.setText(info.dayOfWeek);
		// For example, low 12 and high 20 display as "12~20℃".
		viewholder.temp.setText(""+info.low+"~"+info.high+"℃");
		viewholder.des.setText(info.weather);
		return convertView;
	}

	class ViewHolder{
		TextView date;
		TextView des;
		TextView temp;
		ImageView iv;
	}
	
	/**
	 * Returns a drawable id, or -1 for null or empty text. Non-empty text starts at w0, and the
	 * first keyword matched in the else-if chain wins, so compound phrases must be tested before
	 * their parts. For example, "小雨转阴" gives w7 even though it also contains "小雨" and "阴". Text
	 * that matches no keyword keeps w0.
	 */
	private int getWeatherImage(String des)
	{
		int imageId = -1;
		if(TextUtils.isEmpty(des))
        {
        	imageId = -1;
        }
        else
        {
        	imageId = R.drawable.w0;
        	
        	if(des.contains("阴转多云"))
        	{
        		imageId = R.drawable.w1;
        	}
        	else if(des.contains("小雨转阴"))
        	{
        		imageId = R.drawable.w7;
        	}
        	else if(des.contains("多云转小雨"))
        	{
        		imageId = R.drawable.w8;
        	}
        	else if(des.contains("小雨"))
        	{
        		imageId = R.drawable.w8;
        	}
        	else if(des.contains("中雨"))
        	{
        		imageId = R.drawable.w9;
        	}
        	else if(des.contains("大雨"))
        	{
        		imageId = R.drawable.w10;
        	}
        	else if(des.contains("暴雨"))
        	{
        		imageId = R.drawable.w10;
        	}
        	else if(des.contains("小雪"))
        	{
        		imageId = R.drawable.w14;
        	}
        	else if(des.contains("中雪"))
        	{
        		imageId = R.drawable.w15;
        	}
        	else if(des.contains("大雪"))
        	{
        		imageId = R.drawable.w16;
        	}
        	else if(des.contains("雨加雪"))
        	{
        		imageId = R.drawable.w6;
        	}
        	else if(des.contains("多云"))
        	{
        		imageId = R.drawable.w1;
        	}
        	else if(des.contains("阵雨"))
        	{
        		imageId = R.drawable.w3;
        	}
        	else if(des.contains("阴"))
        	{
        		imageId = R.drawable.w2;
        	}
        	else if(des.contains("雾"))
        	{
        		imageId = R.drawable.w18;
        	}
        	else if(des.contains("晴"))
        	{
        		imageId = R.drawable.w0;
        	}
        }
        
		return imageId;
	}

	
}
