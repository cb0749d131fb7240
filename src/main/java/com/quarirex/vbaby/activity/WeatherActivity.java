/*
 * Shows a weather forecast from the WeatherBean passed as the serializable extra "weather_info_s".
 * The first entry of weatherDataList is taken as today and shown in the header, and the remaining
 * entries fill a grid through WeatherAdapter. A background image slides back and forth forever
 * using two 25-second translate animations that start each other. If today's weather text contains
 * the rain or snow string, SnowView is shown, sized to the screen and redrawn every 100 ms by
 * RefreshHandler. onDestroy removes the pending redraw message to end that loop.
 */
package com.quarirex.vbaby.activity;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarirex.vbaby.BaseActivity;
import com.quarirex.vbaby.adapter.WeatherAdapter;
import com.quarirex.vbaby.entity.WeatherBean;
import com.quarirex.vbaby.view.weather.SnowView;
import com.txtws.lvmeng.R;

import java.util.List;

public class WeatherActivity extends BaseActivity {

	SnowView snowview;
	WeatherBean weatherBean;
	GridView gv;
	WeatherAdapter adapter;
	private ImageView runImage;
	TranslateAnimation right;
	TranslateAnimation left;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_weather);
		weatherBean = (WeatherBean) getIntent().getSerializableExtra("weather_info_s");
		initWidget(weatherBean.weatherDataList);
	}

	@Override
	protected void onDestroy() {
		// The redraw handler reschedules itself on every message, so removing the pending message
		// here is what stops the loop.
		mRedrawHandler.removeMessages(0);
		super.onDestroy();
	}
	private void initWidget(List<WeatherBean.WeatherDeatil> weatherDataList) {
		// remove(0) changes the bean's own list, so the adapter gets only the days after today.
		// The list must be non-empty.
		WeatherBean.WeatherDeatil today = weatherDataList.remove(0);
	     TextView temperature = (TextView) findViewById(R.id.temperature_tv);
	     TextView city = (TextView) findViewById(R.id.city_tv);
	     TextView weather = (TextView) findViewById(R.id.weather_tv);
	     TextView pm25 = (TextView) findViewById(R.id.pm25_tv);
	     TextView date = (TextView) findViewById(R.id.date_tv);

	     city.setText(weatherBean.cityName);
	     weather.setText(today.weather);
	     pm25.setText(today.dayOfWeek);
	     // Example: low "12" and high "20" display as "12~20℃".
	     temperature.setText(today.low
	     		+ "~" + today.high + "\u2103");
	     date.setText(weatherBean.forecastDate);
		gv = (GridView) findViewById(R.id.weather_gridview);
		// The transparent selector keeps tapped grid cells from showing a highlight.
		gv.setSelector(new ColorDrawable(Color.TRANSPARENT));
		adapter = new WeatherAdapter(this, weatherDataList);
		gv.setAdapter(adapter);
		
		runImage = (ImageView) findViewById(R.id.run_image);
		runImage.setImageResource(R.drawable.weather_bg);
		runAnimation();
		boolean isShow = false;
		snowview = (SnowView) findViewById(R.id.snowview);
		// Rain is checked first, so text that contains both words gets raindrops.
		if (today.weather.contains(getString(R.string.rain))) {
			isShow = true;
			snowview.setVisibility(View.VISIBLE);
			snowview.LoadSnowImage(R.drawable.raindrop_l);
		} else if (today.weather.contains(getString(R.string.snow))) {
			isShow = true;
			snowview.setVisibility(View.VISIBLE);
			snowview.LoadSnowImage(R.drawable.snow);
			
		}
		if(isShow){
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			// The screen size is passed to SetView in the order height, then width.
			snowview.SetView(dm.heightPixels, dm.widthPixels);
			update();
		}
	}
	public void runAnimation() {

		// The first animation slides the image from its place to one parent width to the left, and
		// the second slides it back.
		right = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f, 
				Animation.RELATIVE_TO_PARENT, -1f, 
				Animation.RELATIVE_TO_PARENT, 0.0f, 
				Animation.RELATIVE_TO_PARENT, 0.0f);
		left = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, -1f,
				Animation.RELATIVE_TO_PARENT, 0.0f, 
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		
		right.setDuration(25000);
		left.setDuration(25000);
		// fillAfter keeps each end position, so the next animation starts where the last one
		// stopped, with no jump.
		right.setFillAfter(true);
		left.setFillAfter(true);

		right.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Each animation starts the other when it ends, giving an endless 50-second round
				// trip.
				runImage.startAnimation(left);
			}
		});

		left.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				runImage.startAnimation(right);
			}
		});
		runImage.startAnimation(right);
	}
	/**
	 * Each message repaints the snow view and queues the next one in 100 ms. sleep first removes
	 * any pending message with what 0, so at most one is ever queued.
	 */
	class RefreshHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			snowview.invalidate();
			this.sleep(100);
		}

		public void sleep(long delayMillis) {
			this.removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}
	};

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, which is
	 * the main thread, so invalidate runs on the UI thread.
	 */
	private RefreshHandler mRedrawHandler = new RefreshHandler();
	public void update() {
		// Adds the initial flakes, then waits 600 ms before the first redraw. After that the
		// handler redraws every 100 ms.
		snowview.addRandomSnow();
		mRedrawHandler.sleep(600);
	}
}
