/*
 * Fills the grid of message types that MessageFragment shows in its popup. Each cell displays an
 * ItemInfo's typeName, with a top icon chosen from its typeId. Tapping a cell makes the fragment
 * load messages of that type and then close the popup.
 */
package com.quarirex.vbaby.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quarirex.vbaby.entity.WearnSetsInfo;
import com.quarirex.vbaby.fragment.MessageFragment;
import com.txtws.lvmeng.R;

import java.util.List;

/**
 * 消息类型网格的adapter
 */
public class MsgGridViewAdapter extends BaseAdapter{


	/**
	 * Borrowed from the caller and read by position. Changes to it appear only after the grid is
	 * told to refresh.
	 */
	private List<WearnSetsInfo.ItemInfo> list;
	private Context context;
	private MessageFragment messageFragment;

	public MsgGridViewAdapter(MessageFragment messageFragment,List<WearnSetsInfo.ItemInfo> mItemInfoList){
		super();
		this.messageFragment = messageFragment;
        // Taken from the fragment's activity, so the fragment must be attached when the adapter is
        // built. Inflation and drawable lookups use this context.
        this.context = messageFragment.getActivity();
		this.list = mItemInfoList;
	}

	@Override
	public int getCount() {
		return list.size();
	}
	@Override
	public WearnSetsInfo.ItemInfo getItem(int position) {
		return list.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final WearnSetsInfo.ItemInfo bean = getItem(position);  
		ViewHolder holder;  
		// The standard ViewHolder reuse: the TextView is looked up only when a cell is first
		// inflated, and recycled cells fetch it from their tag.
		if (convertView==null) {
			convertView=LayoutInflater.from(context).inflate(R.layout.item_msgtype, null);
			holder=new ViewHolder(); 
			holder.tv_content = (TextView)convertView.findViewById(R.id.tv_content);
			convertView.setTag(holder);
		} else {
			holder=(ViewHolder)convertView.getTag(); 
		}
		holder.tv_content.setText(bean.typeName);

		// typeId is narrowed to int before the icon lookup. initDatas below receives the original
		// value.
		int msgtype = (int)bean.typeId;
		int sourceID = getSourceID(msgtype);
		Log.d("taxi","sourceID  = "+sourceID);
		// The icon is set as the top compound drawable, at its intrinsic size, so the text sits
		// under it without a separate ImageView.
		Drawable drwable_top=context.getResources().getDrawable(sourceID);
		holder.tv_content.setCompoundDrawablesWithIntrinsicBounds(null, drwable_top, null, null);

		// The listener is replaced on every bind, so a recycled cell always acts on its current
		// bean.
		holder.tv_content.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				messageFragment.initDatas(bean.typeId);
				messageFragment.closePopupWindow();
			}
		});

		return convertView;  
	}  


	/**
	 * Maps the known type ids to their icons. Any id not listed falls through to the generic
	 * "other" icon, so an unknown type still gets a picture.
	 */
	private int getSourceID(int typeId){
		int sourceID;
		switch(typeId){
			case 101013: //SOS手动求救
				sourceID = R.drawable.btn_msgtype_sos;
				break;
			case 101014:
				sourceID = R.drawable.btn_msgtype_excise_device;
				break;
			case 101015: //跌倒
				sourceID = R.drawable.btn_msgtype_tumble;
				break;
			case 101016: //低电量
				sourceID = R.drawable.btn_msgytpe_low_power;
				break;
			case 101017: //关机低电量
				sourceID = R.drawable.btn_msgtype_low_power_shutdown;
				break;
			case 102004: //进入围栏
				sourceID = R.drawable.btn_msgtype_enter_area;
				break;
			case 102005: //走出围栏
				sourceID = R.drawable.btn_msgtype_out_area;
				break;
			default:
				sourceID = R.drawable.btn_msgtype_other;
				break;
		}
		return sourceID;

	}


	class ViewHolder{
		TextView tv_content;
	}
}
