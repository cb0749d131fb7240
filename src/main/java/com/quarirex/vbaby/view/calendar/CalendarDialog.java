/*
 * Popup month calendar whose grid is driven by mShowMonth, the displayed month, and mChooseDate,
 * the highlighted day as yyyy-MM-dd. Each change path updates those two fields and then calls
 * refresh, which relabels the month and redraws the grid through DayAdapter. Tapping a day or
 * stepping by a day reports onEnter with the date, while the month buttons report onDateChange
 * with the year and a 1-based month.
 */
package com.quarirex.vbaby.view.calendar;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quarirex.vbaby.utils.DensityUtil;
import com.txtws.lvmeng.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * 日历：在anchor下方弹出一个月的日历，有记录的日期用主题色标出；
 * 翻月回调onDateChange，选中一天回调onEnter
 */
public class CalendarDialog extends PopupWindow {

	private Context mContext;
	private View mAnchor;
	/** 有记录的日期 */
	private List<String> mDates;
	private OnCalendarListener mListener;

	private SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy-MM");
	/** 显示的月份 */
	private Calendar mShowMonth = Calendar.getInstance();
	/** 选中的日期 yyyy-MM-dd */
	private String mChooseDate;

	private TextView tvMonth;
	private DayAdapter mDayAdapter = new DayAdapter();

	public CalendarDialog(Context context, View anchor, List<String> dates, OnCalendarListener listener) {
		super(LayoutInflater.from(context).inflate(R.layout.dialog_calendar, null),
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		this.mContext = context;
		this.mAnchor = anchor;
		this.mDates = dates;
		this.mListener = listener;

		View view = getContentView();
		tvMonth = (TextView) view.findViewById(R.id.calendar_month_tv);
		view.findViewById(R.id.calendar_last_month_tv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeMonth(-1);
			}
		});
		view.findViewById(R.id.calendar_next_month_tv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeMonth(1);
			}
		});
		// 星期：周一在前
		LinearLayout weekLayout = (LinearLayout) view.findViewById(R.id.calendar_week_layout);
		// Adds one equal-weight column per entry of week_array, which must list Monday first to
		// match getBlankCount.
		for (String week : context.getResources().getStringArray(R.array.week_array)) {
			TextView tv = new TextView(context);
			tv.setText(week);
			tv.setGravity(Gravity.CENTER);
			weekLayout.addView(tv, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		GridView gvDay = (GridView) view.findViewById(R.id.calendar_day_gv);
		gvDay.setAdapter(mDayAdapter);
		gvDay.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Blank leading cells have no date and ignore taps.
				String date = mDayAdapter.getItem(position);
				if (date != null) {
					choose(date);
				}
			}
		});
	}

	/**
	 * 显示date(yyyy-MM-dd)所在的月并选中它
	 */
	public void showCustomDate(String date) {
		try {
			// The parsed date moves the displayed month; an unparsable date falls back to today.
			mShowMonth.setTime(dayFormat.parse(date));
			mChooseDate = date;
		} catch (ParseException e) {
			mShowMonth = Calendar.getInstance();
			mChooseDate = dayFormat.format(mShowMonth.getTime());
		}
		refresh();
		showAsDropDown(mAnchor);
	}

	/** 选中前一天 */
	public void chooseLastDay() {
		addDay(-1);
	}

	/** 选中后一天 */
	public void chooseNextDay() {
		addDay(1);
	}

	private void addDay(int amount) {
		Calendar cal = Calendar.getInstance();
		try {
			cal.setTime(dayFormat.parse(mChooseDate));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Calendar.add rolls over month and year, so the day before the 1st lands on the previous
		// month's last day, and the grid follows it.
		cal.add(Calendar.DAY_OF_MONTH, amount);
		mShowMonth.setTime(cal.getTime());
		choose(dayFormat.format(cal.getTime()));
	}

	private void choose(String date) {
		mChooseDate = date;
		refresh();
		// mListener must be non-null; it is called for grid taps and day steps alike.
		mListener.onEnter(date);
	}

	/**
	 * 翻月，选中那个月的1号
	 */
	private void changeMonth(int amount) {
		// Pinning day 1 before adding keeps the choice on the 1st of the new month.
		mShowMonth.set(Calendar.DAY_OF_MONTH, 1);
		mShowMonth.add(Calendar.MONTH, amount);
		mChooseDate = dayFormat.format(mShowMonth.getTime());
		refresh();
		// Calendar.MONTH is 0-based, so January is reported as 1.
		mListener.onDateChange(mShowMonth.get(Calendar.YEAR), mShowMonth.get(Calendar.MONTH) + 1);
	}

	private void refresh() {
		tvMonth.setText(monthFormat.format(mShowMonth.getTime()));
		mDayAdapter.notifyDataSetChanged();
	}

	private boolean hasRecord(String date) {
		// Prefix match: an entry counts if it starts with the cell's yyyy-MM-dd text, for example
		// when a time follows it.
		for (String d : mDates) {
			if (d.startsWith(date)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 一个月的日期格子：1号前空出它是星期几之前的格子
	 */
	class DayAdapter extends BaseAdapter {

		/** 1号前的空格数(周一在前) */
		private int getBlankCount() {
			Calendar cal = (Calendar) mShowMonth.clone();
			cal.set(Calendar.DAY_OF_MONTH, 1);
			// DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7. Adding 5 modulo 7 makes Monday 0
			// and Sunday 6, matching the Monday-first header.
			return (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		}

		@Override
		public int getCount() {
			// A month that starts on Wednesday (2 blanks) and has 31 days gives 33 cells.
			return getBlankCount() + mShowMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
		}

		/** 格子的日期 yyyy-MM-dd，空格为null */
		@Override
		public String getItem(int position) {
			// With 2 blanks, positions 0 and 1 give days -1 and 0 and return null, and position 2
			// is the 1st.
			int day = position - getBlankCount() + 1;
			if (day < 1) {
				return null;
			}
			Calendar cal = (Calendar) mShowMonth.clone();
			// Cloning leaves mShowMonth unchanged while the day is set.
			cal.set(Calendar.DAY_OF_MONTH, day);
			return dayFormat.format(cal.getTime());
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv = (TextView) convertView;
			if (tv == null) {
				tv = new TextView(mContext);
				tv.setGravity(Gravity.CENTER);
				int padding = DensityUtil.dip2px(mContext, 8);
				tv.setPadding(0, padding, 0, padding);
			}
			String date = getItem(position);
			tv.setText(date == null ? "" : String.valueOf(position - getBlankCount() + 1));
			// Colours are reset each time because a recycled cell may still carry the selected or
			// record style.
			tv.setBackgroundColor(Color.TRANSPARENT);
			tv.setTextColor(Color.BLACK);
			// The selected day takes precedence; other days with records get only theme-coloured
			// text.
			if (date != null && date.equals(mChooseDate)) {
				tv.setBackgroundResource(R.color.theme_color);
				tv.setTextColor(Color.WHITE);
			} else if (date != null && hasRecord(date)) {
				tv.setTextColor(mContext.getResources().getColor(R.color.theme_color));
			}
			return tv;
		}
	}
}
