/*
 * Shows one step-count ranking as a paged list. onActivityCreated wires up the list, the adapter
 * and the empty view, then calls initData for page 1. initData raises mCurPage before it builds
 * the request, so getParams sends the new page number. The callback stores totalPage, replaces the
 * rows on page 1 or appends them on later pages, and rolls mCurPage back when the reply is
 * missing, has a non-zero retCode or fails to parse. Reaching the bottom while idle, or tapping
 * the empty view, calls initData again.
 */
package com.quarirex.vbaby.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quarirex.vbaby.BaseFragment;
import com.quarirex.vbaby.activity.PedometerRanklistActivity;
import com.quarirex.vbaby.adapter.CommonAdapter;
import com.quarirex.vbaby.adapter.ViewHolder;
import com.quarirex.vbaby.entity.CurDeviceInfo;
import com.quarirex.vbaby.entity.RanklistBean;
import com.quarirex.vbaby.networkmanager.NetResult;
import com.quarirex.vbaby.networkmanager.NetWorkManager;
import com.quarirex.vbaby.utils.ContextUtil;
import com.quarirex.vbaby.utils.bitmapmanager.BitmapCacheManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torteren.datacenter.aidl.HttpParam;
import com.txtws.lvmeng.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 宝贝排行榜
 */
@SuppressLint("ValidFragment")
public class RanklistFragment extends BaseFragment implements OnScrollListener {
	
	/**
	 * Row cap for TYPE_COUNTRY: once mList holds 100 entries, scrolling to the bottom stops
	 * requesting pages. With 10 rows per page, that is after page 10.
	 */
	private static final int MAX_SIZE = 100;
	private PedometerRanklistActivity mActivity;
	private View mView;
	private ListView listView;
	private CommonAdapter<RanklistBean> mAdapter;
	private List<RanklistBean> mList = new ArrayList<RanklistBean>();
	/**
	 * Compared with the PedometerRanklistActivity TYPE_ constants to pick the request's "type"
	 * value and the paging rule in onScrollStateChanged.
	 */
	private int type;
	/**
	 * The last page requested, counted from 1. Zero means nothing has been requested yet; it is
	 * raised before each request and lowered again on failure.
	 */
	private int mCurPage = 0;
	/**
	 * Starts at 1 so the first initData call passes its guard. It is then replaced by the server's
	 * page.totalPage, which defaults to 1 when that field is absent.
	 */
	private int mTotalPage = 1;
	/**
	 * Sent as pageSize on every request.
	 */
	private int mPageSize = 10;
	/**
	 * Text colours shared by setCommonBg and setThemeBg.
	 */
	int black = Color.rgb(31, 31, 31);
	int white = Color.rgb(255, 255, 255);
	int theme = Color.rgb(248, 170, 0);
	private TextView tvHint;

	/**
	 * The ranking type arrives through this constructor, hence the ValidFragment lint suppression
	 * on the class.
	 */
	public RanklistFragment(int type) {
		this.type = type;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// getParams reads userId and sn from this host, so any other host activity fails this
		// cast.
		mActivity = (PedometerRanklistActivity) activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.layout_ranklist, null);
		return mView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		tvHint = (TextView) mView.findViewById(R.id.ranklist_hint_tv);
		TextView tvEmpty = (TextView) mView.findViewById(R.id.empty_tv);
		listView = (ListView) mView.findViewById(R.id.listview);
		listView.setOnScrollListener(this);
		listView.setEmptyView(tvEmpty);
		tvEmpty.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				initData();	// 第1页没有取到时列表是空的, 点空提示重新请求
			}
		});
		// The adapter must exist before initData runs, since setList and addList do nothing while
		// mAdapter is null.
		initAdapter();
		listView.setAdapter(mAdapter);
		initData();
	}
	
	private void initAdapter() {
		
		mAdapter = new CommonAdapter<RanklistBean>(getActivity(), mList, R.layout.item_ranklist) {
			@Override
			public void convert(ViewHolder holder, RanklistBean item) {
				// The rank comes from the item's index in mList. Indexes 0 to 2 show a badge
				// image; any other index shows index + 1, so index 7 shows "8".
				int position = mList.indexOf(item);
				switch (position) {
				case 0:	//排行榜第1名，冠军
					holder.setImageView(R.id.position_iv, R.drawable.ic_champion);
					// Every branch sets both views' visibility, so a reused row view never shows a
					// badge and a number together.
					holder.getTextView(R.id.position_tv).setVisibility(View.INVISIBLE);
					holder.getImageView(R.id.position_iv).setVisibility(View.VISIBLE);
					break;
				case 1:	//排行榜第2名，亚军
					holder.setImageView(R.id.position_iv, R.drawable.ic_runnerup);
					holder.getTextView(R.id.position_tv).setVisibility(View.INVISIBLE);
					holder.getImageView(R.id.position_iv).setVisibility(View.VISIBLE);
					break;
				case 2:	//排行榜第3名，季军
					holder.setImageView(R.id.position_iv, R.drawable.ic_thirdplace);
					holder.getTextView(R.id.position_tv).setVisibility(View.INVISIBLE);
					holder.getImageView(R.id.position_iv).setVisibility(View.VISIBLE);
					break;
				default:
					holder.setTextView(R.id.position_tv, String.valueOf(position + 1));
					holder.getTextView(R.id.position_tv).setVisibility(View.VISIBLE);
					holder.getImageView(R.id.position_iv).setVisibility(View.INVISIBLE);
					break;
				}
				setHeadIcon(holder.getImageView(R.id.head_icon_iv), item.babyPhoto, item.sex);
				holder.setTextView(R.id.name_tv, item.nicname);
				holder.setTextView(R.id.step_num_tv, item.stepNum);
				// The mileage goes through get2xiaoshu and is then put into the distance_value
				// string.
				holder.setTextView(R.id.distance_tv, getString(R.string.distance_value, ContextUtil.get2xiaoshu(item.stepMileage)));
				// Only the row whose sn equals the current device's sn is highlighted. With no
				// current sn, every row gets the common style.
				String sn = CurDeviceInfo.getInstance().getSn();
				if (!TextUtils.isEmpty(sn)) {
					if (sn.equals(item.sn)) {
						//设置主题颜色的背景
						setThemeBg(holder);
					} else {
						//设置普通背景
						setCommonBg(holder);
					}
				} else {
					//未绑定设备，设置普通背景
					setCommonBg(holder);
				}
			}
			
		};
	}
	
	/**
	 * Sets the rounded common background and all six text colours: labels black, step and distance
	 * values in the theme colour.
	 */
	private void setCommonBg(ViewHolder holder) {
		holder.getView(R.id.item_layout).setBackgroundResource(R.drawable.bg_fillet_edit_border);
		holder.getTextView(R.id.position_tv).setTextColor(black);
		holder.getTextView(R.id.name_tv).setTextColor(black);
		holder.getTextView(R.id.tv1).setTextColor(black);
		holder.getTextView(R.id.step_num_tv).setTextColor(theme);
		holder.getTextView(R.id.tv2).setTextColor(black);
		holder.getTextView(R.id.distance_tv).setTextColor(theme);
	}
	
	/**
	 * Highlighted row: theme-coloured rounded background with all text white.
	 */
	private void setThemeBg(ViewHolder holder) {
		holder.getView(R.id.item_layout).setBackgroundResource(R.drawable.bg_fillet_themecolor_border);
		holder.getTextView(R.id.position_tv).setTextColor(white);
		holder.getTextView(R.id.name_tv).setTextColor(white);
		holder.getTextView(R.id.tv1).setTextColor(white);
		holder.getTextView(R.id.step_num_tv).setTextColor(white);
		holder.getTextView(R.id.tv2).setTextColor(white);
		holder.getTextView(R.id.distance_tv).setTextColor(white);
	}
	
	/**
	 * With a url, the image loads remotely and falls back on failure to an icon picked by the
	 * item's sex ("1" is boy, anything else girl). Without a url, the choice uses the current
	 * device's sex, not the item's.
	 */
	private void setHeadIcon(ImageView iv, String url, String sex) {
		if (!TextUtils.isEmpty(url)) {
			Drawable defaultDrawable;
			if ("1".equals(sex)) {
				defaultDrawable = getResources().getDrawable(R.drawable.ic_boy);
			} else {
				defaultDrawable = getResources().getDrawable(R.drawable.ic_girl);
			}
            DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnFail(defaultDrawable).build();
            BitmapCacheManager.getInstance(getActivity()).displayImage(url, iv, options);
		} else {
			if (CurDeviceInfo.getInstance().getSex() == 1) {
				iv.setImageResource(R.drawable.ic_boy);
			} else {
				iv.setImageResource(R.drawable.ic_girl);
			}
		}
	}
	
	/**
	 * Used for page 1: clears mList and refills it, then refreshes the list. It is skipped while
	 * the adapter is not yet built.
	 */
	private void setList(List<RanklistBean> list) {
		if (mAdapter != null) {
			mList.clear();
			mList.addAll(list);
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Rows from later pages go after the existing ones, so ranks continue: page 2's rows sit at
	 * indexes 10 to 19 and show 11 to 20.
	 */
	private void addList(List<RanklistBean> list) {
		if (mAdapter != null) {
			mList.addAll(list);
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * An empty message leaves the hint as it was.
	 */
	private void setRanklistHint(String hint) {
		if (!TextUtils.isEmpty(hint)) {
			tvHint.setText(hint);
			tvHint.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_IDLE:	//停止并且空闲
			// Loading starts only when scrolling stops with the last row visible.
			if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
				// TYPE_COUNTRY stops at MAX_SIZE. The other types keep loading until initData's
				// page guard blocks them.
				if (type == PedometerRanklistActivity.TYPE_COUNTRY) { //好友排行榜数据只显示前100名
					if (mList.size() < MAX_SIZE) {
						initData();
					}
				} else { //宝小院同步排行榜和批量宝贝排行榜支持上拉加载更多
					initData();
				}
			}
			break;
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: //触屏滚动时
			break;
		case OnScrollListener.SCROLL_STATE_FLING:	//惯性滚动时
			break;
		
		default:
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
	}

	private void initData() {
		// No request is sent once mCurPage reaches mTotalPage, e.g. after page 3 of 3 has loaded.
		if (mCurPage < mTotalPage) {
			mCurPage++;
			NetWorkManager.getInstance().qryFriendRankingStep(getParams(), new NetResult() {
				@Override
				public void onResult(int callingId, int reNet, byte[] data) {
					try {
						if (data != null) {
							JSONObject jo = new JSONObject(new String(data));
							String retCode = jo.optString("retCode");
							String message = jo.optString("message");
							// This is read before the retCode check, so an error reply still
							// updates the page count. A reply without "page" throws here and falls
							// through to the rollback.
							mTotalPage = jo.getJSONObject("page").optInt("totalPage", 1);
							if ("0".equals(retCode)) {
								Gson gson = new Gson();
								List<RanklistBean> temp = gson.fromJson(jo.getString("data"), new TypeToken<List<RanklistBean>>() {}.getType());
								if (temp != null) {
									// Page 1 means a fresh load, so the list is replaced instead
									// of appended to.
									if (mCurPage == 1) {
										setList(temp);
									} else {
										addList(temp);
									}
								}
								// The hint below the list is set only from the first page of
								// TYPE_COUNTRY.
								if ((type == PedometerRanklistActivity.TYPE_COUNTRY) && (mCurPage == 1)) { //好友排行榜，第1页需要显示排行榜下方的提示
									setRanklistHint(message);
								}
								// Skips the rollback. It is reached on retCode "0" even when the
								// parsed list is null.
								return;
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Reached on null data, a non-zero retCode or a JSONException. If page 2
					// fails, mCurPage drops back to 1 and the next trigger asks for page 2 again.
					mCurPage--;	// 这一页没有取到，下次加载时重新请求这一页
				}
			});
		}
	}
	
	/**
	 * Sends userId and sn from the host activity, plus curPage and pageSize. "type" is 1, 2 or 3
	 * by ranking and is left out for any other type.
	 */
	private List<HttpParam> getParams() {
		List<HttpParam> list = new ArrayList<HttpParam>();
		list.add(new HttpParam("userId", String.valueOf(mActivity.userId)));
		list.add(new HttpParam("sn", mActivity.sn));
		list.add(new HttpParam("curPage", String.valueOf(mCurPage)));
		list.add(new HttpParam("pageSize", String.valueOf(mPageSize)));
		switch (type) {
		case PedometerRanklistActivity.TYPE_TODAY: //宝小院同步排行榜
			list.add(new HttpParam("type", "1"));
			break;
		case PedometerRanklistActivity.TYPE_WEEK: //批量宝贝排行榜
			list.add(new HttpParam("type", "2"));
			break;
		case PedometerRanklistActivity.TYPE_COUNTRY: //好友排行榜
			list.add(new HttpParam("type", "3"));
			break;
		default:
			break;
		}
		return list;
	}
}
