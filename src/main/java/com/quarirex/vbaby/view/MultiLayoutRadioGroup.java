/*
 * Keeps RadioButtons nested at any depth inside this LinearLayout mutually exclusive by attaching
 * one shared listener to each when its subtree is added. mCheckedId holds the single checked id,
 * or -1. Both user taps and check() uncheck the previous button by id, then report the new id to
 * the group listener. Programmatic changes run with mProtectFromCheckedChange set, so the shared
 * listener ignores them.
 */
package com.quarirex.vbaby.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

/**
 * 可以多层布局的RadioGroup：里面的RadioButton(包括放在子布局里的)同一时间只有一个选中
 */
public class MultiLayoutRadioGroup extends LinearLayout {

	private int mCheckedId = -1;
	// check()改变按钮状态时不再处理按钮的回调
	private boolean mProtectFromCheckedChange = false;
	private OnCheckedChangeListener mOnCheckedChangeListener;

	private CompoundButton.OnCheckedChangeListener mChildListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Unchecks are ignored; only the newly checked button drives the switch.
			if (mProtectFromCheckedChange || !isChecked) {
				return;
			}
			if (mCheckedId != -1) {
				setCheckedStateForView(mCheckedId, false);
			}
			setCheckedId(buttonView.getId());
		}
	};

	public MultiLayoutRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
		// 布局加载时子布局先装好自己的子控件再加进来，所以这里能找到所有层的RadioButton
		bindRadioButtons(child);
	}

	/**
	 * Only buttons present when the subtree is added are bound. If several start checked, the last
	 * one found wins and the earlier ones are unchecked.
	 */
	private void bindRadioButtons(View view) {
		if (view instanceof RadioButton) {
			RadioButton button = (RadioButton) view;
			if (button.isChecked()) {
				if (mCheckedId != -1) {
					setCheckedStateForView(mCheckedId, false);
				}
				mCheckedId = button.getId();
			}
			button.setOnCheckedChangeListener(mChildListener);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				bindRadioButtons(group.getChildAt(i));
			}
		}
	}

	/**
	 * 选中id对应的RadioButton，其它的取消选中
	 */
	public void check(int id) {
		// Re-checking the current id does nothing and fires no callback.
		if (id == mCheckedId) {
			return;
		}
		if (mCheckedId != -1) {
			setCheckedStateForView(mCheckedId, false);
		}
		setCheckedStateForView(id, true);
		setCheckedId(id);
	}

	public int getCheckedRadioButtonId() {
		return mCheckedId;
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		mOnCheckedChangeListener = listener;
	}

	private void setCheckedId(int id) {
		mCheckedId = id;
		if (mOnCheckedChangeListener != null) {
			mOnCheckedChangeListener.onCheckedChanged(this, mCheckedId);
		}
	}

	private void setCheckedStateForView(int viewId, boolean checked) {
		// findViewById searches all descendants, so nested buttons are found; an id that is not a
		// RadioButton is skipped.
		View checkedView = findViewById(viewId);
		if (checkedView instanceof RadioButton) {
			mProtectFromCheckedChange = true;
			((RadioButton) checkedView).setChecked(checked);
			mProtectFromCheckedChange = false;
		}
	}

	public interface OnCheckedChangeListener {
		void onCheckedChanged(MultiLayoutRadioGroup group, int checkedId);
	}
}
