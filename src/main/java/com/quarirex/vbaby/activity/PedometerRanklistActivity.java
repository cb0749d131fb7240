/*
 * Hosts three ranking lists, for today, the week and the country, in one frame and switches
 * between them with a radio group. All three fragments are created on every launch, but only
 * today's is added at start. The others are added the first time their button is picked and are
 * hidden and shown after that. mContent tracks the fragment on screen so that a switch knows what
 * to hide. The user id and sn from the launching intent are kept in public fields.
 */
package com.quarirex.vbaby.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quarirex.vbaby.fragment.RanklistFragment;
import com.txtws.lvmeng.R;

/**
 * 排行榜
 *
 */
public class PedometerRanklistActivity extends FragmentActivity {
	/**
	 * Each RanklistFragment receives one of these type codes, which tells it which list it shows.
	 */
	public static final int TYPE_TODAY = 1;
	public static final int TYPE_WEEK = 2;
	public static final int TYPE_COUNTRY = 3;

	private RadioGroup radioGroup;

	private Fragment mContent;
	private RanklistFragment mTodayFragment;
	private RanklistFragment mWeekFragment;
	private FragmentManager mFragmentManager;
	private RanklistFragment mCountryFragment;

	public int userId;
	public String sn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(null);	// 三个排行榜每次在下面新建，不恢复系统保存的旧fragment
		setContentView(R.layout.activity_pedometer_ranklist);
		initTitleBar();
		// Falls back to 0 when the extra is missing, and sn is null in that case.
		userId = getIntent().getIntExtra("userId", 0);
		sn = getIntent().getStringExtra("sn");

		radioGroup = (RadioGroup) findViewById(R.id.radio_group);
		radioGroup.setOnCheckedChangeListener(checkedChangeListener);

		mFragmentManager = getSupportFragmentManager();

		mTodayFragment = new RanklistFragment(PedometerRanklistActivity.TYPE_TODAY);
		mWeekFragment = new RanklistFragment(PedometerRanklistActivity.TYPE_WEEK);
		mCountryFragment = new RanklistFragment(PedometerRanklistActivity.TYPE_COUNTRY);

		FragmentTransaction t = mFragmentManager.beginTransaction();
		t.add(R.id.content_frame, mTodayFragment).commit();
		// mContent must already point at today's fragment here. The check below fires the
		// listener, which then finds nothing to switch.
		mContent = mTodayFragment;
		radioGroup.check(R.id.today_rb);
	}

	private void switchContent(Fragment from, Fragment to) {
		// Picking the tab already on screen does nothing. mContent is updated before the commit so
		// that the next switch hides the right fragment.
		if (mContent != to) {
			mContent = to;
			FragmentTransaction transaction = mFragmentManager.beginTransaction();
			if (!to.isAdded()) { // 先判断是否被add过
				transaction.hide(from).add(R.id.content_frame, to).commit(); // 隐藏当前的fragment，add下一个到
              // Activity中
			} else {
				transaction.hide(from).show(to).commit(); // 隐藏当前的fragment，显示下一个
			}
		}
	}

	RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// 根据ID更换Fragment
			switch (checkedId) {
				case R.id.today_rb:
					switchContent(mContent, mTodayFragment);
					break;

				case R.id.week_rb:
					switchContent(mContent, mWeekFragment);
					break;

				case R.id.country_rb:
					switchContent(mContent, mCountryFragment);
					break;

				default:
					break;
			}
		}
	};

	private void initTitleBar() {
		((TextView) findViewById(R.id.title_tv)).setText(R.string.ranklist);
		findViewById(R.id.left_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

}
