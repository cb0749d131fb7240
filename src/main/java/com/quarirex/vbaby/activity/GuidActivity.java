/*
 * Shows a swipeable welcome sequence. Each drawable in resIds gets one full-size image page, which
 * is handed to AdviewAdapter together with the id array, and one radio button that acts as a page
 * indicator. The radio group and the pager drive each other: checking a button moves the pager,
 * and selecting a page checks the matching button. The experience image stays hidden until the
 * last page is selected, and tapping it closes the activity.
 */
package com.quarirex.vbaby.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.quarirex.vbaby.adapter.AdviewAdapter;
import com.txtws.lvmeng.R;

import java.util.ArrayList;

/**
 * 引导界面
 */
public class GuidActivity extends Activity{
    private ViewPager mViewPager;
    private ImageView mExperience;
    private RadioGroup mRadioGroup;
    /**
     * The length of this array sets both the number of pages and the number of indicator buttons,
     * and its last index decides when the exit image appears.
     */
    private int[] resIds = new int[]{R.drawable.guid_1, R.drawable.guid_2, R.drawable.guid_3,
            R.drawable.guid_4, R.drawable.guid_5, R.drawable.guid_6};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guid);

        mViewPager = (ViewPager)findViewById(R.id.viewpager);
        mRadioGroup = (RadioGroup)findViewById(R.id.guid_radio_group);

        ArrayList<View> list = new ArrayList<View>();
        ImageView im = null;
        // One LayoutParams instance fills the parent in both directions and is shared by every
        // page view.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        RadioButton rbtn;
        for(int i = 0; i < resIds.length; i++) {
            // Each view is created with no image of its own; the view list and resIds go to the
            // adapter together.
            im = new ImageView(this);
            im.setLayoutParams(lp);
            im.setScaleType(ImageView.ScaleType.FIT_XY);
            list.add(im);

            rbtn = new RadioButton(this);
            rbtn.setButtonDrawable(R.drawable.btn_guid_block_s);
            // The button id equals the loop index, so the checkedId the listener receives is the
            // page position; for example, the third button has id 2 and moves the pager to page 2.
            rbtn.setId(i);
            mRadioGroup.addView(rbtn);
        }
        
        mViewPager.setAdapter(new AdviewAdapter(this, list, resIds));

        //体验按钮
        mExperience = (ImageView)findViewById(R.id.experience_iv);
        mExperience.setVisibility(View.GONE);
        mExperience.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                System.gc();//垃圾回收机制
            }
        });

        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                mViewPager.setCurrentItem(checkedId);
            }
        });
        // Checking button 0 fires the listener just registered, which puts the pager on item 0 at
        // start.
        mRadioGroup.check(0);

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int page) {
                // When the page change came from a button, that button is already checked, and
                // RadioGroup ignores a repeated check, so the two listeners do not call each other
                // again.
                mRadioGroup.check(page);

                // With six drawables only page 5 shows the exit image, and swiping back from it
                // hides the image again.
                if (page == resIds.length - 1) {
                    mExperience.setVisibility(View.VISIBLE);
                } else {
                    mExperience.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }
}
