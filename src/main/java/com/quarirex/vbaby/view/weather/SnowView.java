/*
 * Draws a fixed set of 60 bitmap particles. On each onDraw every particle falls by its own speed
 * and drifts sideways at random, and wraps to a random spot at the top once past the bottom. Call
 * LoadSnowImage and SetView, then addRandomSnow, all before the first draw.
 */
package com.quarirex.vbaby.view.weather;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/**
 * 下雨/下雪的动画：雨滴或雪花从上往下落，落到底部后回到顶部；每次重绘下落一步
 */
public class SnowView extends View {
	private static final int MAX_SNOW_COUNT = 60;

	private Bitmap mSnowBitmap;
	private Snow[] snows = new Snow[MAX_SNOW_COUNT];
	private int mViewHeight;
	private int mViewWidth;
	private Random random = new Random();
	private Paint mPaint = new Paint();

	public SnowView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 设置雨滴或雪花的图片
	 */
	public void LoadSnowImage(int resId) {
		mSnowBitmap = BitmapFactory.decodeResource(getResources(), resId);
	}

	/**
	 * 设置下落的区域
	 */
	public void SetView(int height, int width) {
		mViewHeight = height;
		mViewWidth = width;
	}

	/**
	 * 在区域里随机撒下雨滴或雪花
	 */
	public void addRandomSnow() {
		for (int i = 0; i < MAX_SNOW_COUNT; i++) {
			// nextInt needs a positive bound, so SetView must give a non-zero width and height;
			// speeds range from 5 to 14 pixels per frame.
			snows[i] = new Snow(random.nextInt(mViewWidth), random.nextInt(mViewHeight), 5 + random.nextInt(10));
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (Snow snow : snows) {
			// 落到底部后从顶部随机位置重新落下
			if (snow.y >= mViewHeight) {
				snow.y = 0;
				snow.x = random.nextInt(mViewWidth);
			}
			canvas.drawBitmap(mSnowBitmap, snow.x, snow.y, mPaint);
			snow.y += snow.speed;
			// Drift is -1, 0 or +1 pixel.
			snow.x += random.nextInt(3) - 1;
		}
	}

	static class Snow {
		int x;
		int y;
		int speed;

		Snow(int x, int y, int speed) {
			this.x = x;
			this.y = y;
			this.speed = speed;
		}
	}
}
