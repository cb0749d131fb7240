package com.quarirex.vbaby.view.calendar;

/**
 * 日历的回调
 */
public interface OnCalendarListener {

	/**
	 * 翻到了另一个月
	 * 
	 * @param month 1-12
	 */
	void onDateChange(int year, int month);

	/**
	 * 选中了一天
	 * 
	 * @param curChooseDate yyyy-MM-dd
	 */
	void onEnter(String curChooseDate);
}
