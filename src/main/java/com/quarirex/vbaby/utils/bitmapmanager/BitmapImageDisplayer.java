/*
 * Universal Image Loader displayer that fades a loaded bitmap in, passing the duration straight to
 * FadeInBitmapDisplayer.
 */
package com.quarirex.vbaby.utils.bitmapmanager;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

/**
 * 图片显示：加载完成后以渐显动画显示
 */
public class BitmapImageDisplayer extends FadeInBitmapDisplayer {

	/**
	 * @param durationMillis
	 *            渐显动画时长(毫秒)
	 */
	public BitmapImageDisplayer(int durationMillis) {
		super(durationMillis);
	}
}
