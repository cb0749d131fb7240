/*
 * Keeps at most a fixed number of bitmaps in memory, evicting the earliest-stored key first; mKeys
 * records store order alongside the map, and a get does not change that order.
 */
package com.quarirex.vbaby.utils.bitmapmanager;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.memory.MemoryCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

public class BitmapMemoryCache implements MemoryCache {

	private HashMap<String, Bitmap> map;
	private ArrayList<String> mKeys;
	private int countOfBitmaps;

	public BitmapMemoryCache(int maxSize) {
		super();
		this.countOfBitmaps = maxSize;
		map = new HashMap<String, Bitmap>();
		mKeys = new ArrayList<String>();
	}

	@Override
	public boolean put(String key, Bitmap value) {
		trimToSize(countOfBitmaps);
		map.put(key, value);
		// Removing then appending moves a re-stored key to the end, so it becomes the newest.
		mKeys.remove(key);
		mKeys.add(key);
		return true;
	}

	private void trimToSize(int maxSize) {
		// Drops one oldest entry when full; with a limit of 3 and keys a, b, c, storing d removes
		// a.
		if (map.size() >= countOfBitmaps) {
			String key = mKeys.get(0);
			// 不回收: 被移出缓存的图片可能仍在界面上显示
			map.remove(key);
			mKeys.remove(key);
		}
	}

	@Override
	public Bitmap get(String key) {
		return map.get(key);
	}

	/**
	 * Removes the entry for {@code key} if it exists.
	 */
	@Override
	public void remove(String key) {
		if (key == null) {
			throw new NullPointerException("key == null");
		}
		Bitmap bitmap = map.remove(key);
		mKeys.remove(key);
		// Unlike eviction and clear, an explicit remove recycles the bitmap.
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	@Override
	public Collection<String> keys() {
		return new HashSet<String>(map.keySet());
	}

	@Override
	public void clear() {
		map.clear();
		mKeys.clear();
	}
}
