package com.quarirex.vbaby.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形的ImageView：图片按控件的内切圆裁剪(头像)
 */
public class CircleImageView extends ImageView {

	private Path mClipPath = new Path();

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Center-crop fills the whole view so the clipped circle has no empty edges.
		setScaleType(ScaleType.CENTER_CROP);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		mClipPath.reset();
		// Radius is the shorter half-side, so the circle fits: 200x100 gives radius 50 centered at
		// (100, 50).
		mClipPath.addCircle(cx, cy, Math.min(cx, cy), Path.Direction.CW);
		// save/restore keeps the clip from affecting anything drawn after this view.
		canvas.save();
		canvas.clipPath(mClipPath);
		super.onDraw(canvas);
		canvas.restore();
	}
}
