package com.quarirex.vbaby.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

/**
 * 滚动选择器：上下滑动选择一项，选中项显示在中间且最大，离中间越远字越小越淡，首尾相接循环
 */
public class PickerView extends View {
	/** 相邻两项的间距与最小字号的比例 */
	private static final float MARGIN_ALPHA = 2.8f;
	private static final int TEXT_COLOR = 0xff333333;

	private List<String> mDataList;
	/** 选中项在mDataList中的下标 */
	private int mCurrentSelected;
	private Paint mPaint;
	private float mMaxTextSize;
	private float mMinTextSize;
	private float mLastDownY;
	/** 手指滑动的距离，向下为正 */
	private float mMoveLen = 0;

	public PickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setColor(TEXT_COLOR);
	}

	public void setData(List<String> datas) {
		mDataList = datas;
		// Starts at the middle item, e.g. index 2 of 5.
		mCurrentSelected = datas.size() / 2;
		invalidate();
	}

	/**
	 * 选中内容为text的项
	 */
	public void setSelected(String text) {
		int index = mDataList.indexOf(text);
		if (index != -1) {
			mCurrentSelected = index;
			mMoveLen = 0;
			invalidate();
		}
	}

	public String getSelected() {
		return mDataList.get(mCurrentSelected);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// With h = 400: max 100, min 50, item spacing 2.8 * 50 = 140.
		mMaxTextSize = h / 4f;
		mMinTextSize = mMaxTextSize / 2f;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int size = mDataList.size();
		float unit = MARGIN_ALPHA * mMinTextSize;
		// 画中间的选中项和上下各3项
		for (int i = -3; i <= 3; i++) {
			// Adding size before the second modulo keeps negatives in range: selected 0, i = -3,
			// size 5 gives 2.
			int index = ((mCurrentSelected + i) % size + size) % size;
			drawText(canvas, mDataList.get(index), i * unit + mMoveLen);
		}
	}

	/**
	 * @param distance 与控件中线的距离
	 */
	private void drawText(Canvas canvas, String text, float distance) {
		// At distance 0 the item is full size and opaque; from h/4 outward it is minimum size at
		// alpha 120.
		float scale = parabola(getHeight() / 4f, distance);
		mPaint.setTextSize((mMaxTextSize - mMinTextSize) * scale + mMinTextSize);
		// Example h = 400, distance 50: scale 0.75, size 87.5, alpha 221.
		mPaint.setAlpha((int) ((255 - 120) * scale + 120));
		Paint.FontMetricsInt fmi = mPaint.getFontMetricsInt();
		// Subtracting the midpoint of top and bottom centers the glyphs vertically on the target
		// line.
		float baseline = getHeight() / 2f + distance - (fmi.bottom / 2f + fmi.top / 2f);
		canvas.drawText(text, getWidth() / 2f, baseline, mPaint);
	}

	/**
	 * 抛物线：x为0时是1，|x|到zero时降为0
	 */
	private float parabola(float zero, float x) {
		float f = 1 - (x / zero) * (x / zero);
		return f < 0 ? 0 : f;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastDownY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			int size = mDataList.size();
			float unit = MARGIN_ALPHA * mMinTextSize;
			// Accumulates movement since the last event; dragging down is positive and selects
			// earlier items.
			mMoveLen += event.getY() - mLastDownY;
			mLastDownY = event.getY();
			// 滑过半项就换选中项
			while (mMoveLen > unit / 2) {
				mMoveLen -= unit;
				mCurrentSelected = (mCurrentSelected - 1 + size) % size;
			}
			while (mMoveLen < -unit / 2) {
				mMoveLen += unit;
				mCurrentSelected = (mCurrentSelected + 1) % size;
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// 松手后选中项回到中间
			mMoveLen = 0;
			invalidate();
			break;
		}
		// Returning true claims the gesture so move and up events keep arriving.
		return true;
	}
}
