/*
 * Wraps the process-wide Universal Image Loader behind a lazily built singleton that configures it
 * once: a FIFO task queue, thread priority 3, a 2 MB memory cache holding one size per image, and
 * an unbounded disk cache under the image cache path with hash-code file names. The loadImage
 * overloads drop requests with a null url (or null size). Otherwise they hand the bitmap, plus a
 * disk cache path built with the same name generator, to a RetrieveBitmapListener on the main
 * thread. downloadPictureInOrder instead loads a list synchronously on its own thread and reports
 * each entry from that thread, while the displayImage methods pass straight through to the loader.
 */
package com.quarirex.vbaby.utils.bitmapmanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.quarirex.vbaby.utils.PathUtil;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 封装了ImageLoader中的功能，并采取先进先出(FIFO)策略
 */
public class BitmapCacheManager {

	public static class ImageSize {
		public int width;
		public int height;
	}

	public static interface RetrieveBitmapListener {
		public abstract void onBitmapRetrieve(Bitmap bitmap, String picturePath);
	}

	public static interface ImageProcessor extends BitmapProcessor {

	}

	public static interface ListPictureDownloadListener {

		/**
		 * 每个图片下载成功之后的回调
		 * 
		 * @param listIndex
		 * @param retrieveBitmapUrlList
		 * @param bitmap
		 */
		public abstract void onEachPictureDownloadFinish(int listIndex, String retrieveBitmapUrlList, Bitmap bitmap);

		/**
		 * 这整个事件队列完成后的回调
		 */
		public abstract void onPictureListFinish();

		/**
		 * 单个图片加载出错的回调
		 * 
		 * @param index
		 * @param retrieveBitmapUrlList
		 */
		public abstract void onPictureListFailure(int index, String retrieveBitmapUrlList);
	}

	private static BitmapCacheManager sInstance;
	private Context context;
	private ImageLoader mImageLoader;
	private HashMap<String, WeakReference<Bitmap>> map;
	private Handler mMainHandler;
	/**
	 * Shared by the disk cache configuration and onLoadingComplete, so the paths reported to
	 * listeners are built with the same naming as the cached files.
	 */
	private FileNameGenerator mFileNameGenerator = null;

	private BitmapCacheManager(Context ctx) {
		map = new HashMap<String, WeakReference<Bitmap>>();
		mMainHandler = new Handler(Looper.getMainLooper()); // 主线程handler
		context = ctx;

		mFileNameGenerator = new HashCodeFileNameGenerator();

		ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(context)
				// Thread.MIN_PRIORITY: 1，Thread.NORM_PRIORITY:5，Thread.MAX_PRIORITY:10.
				.threadPriority(3)
				.denyCacheImageMultipleSizesInMemory()
				.memoryCacheSize(2 * 1024 * 1024)
				// 磁盘缓存不限大小
				.diskCache(new UnlimitedDiscCache(new File(PathUtil.getImageCachePath(context))))
				.diskCacheFileNameGenerator(mFileNameGenerator)
				.tasksProcessingOrder(QueueProcessingType.FIFO)
				.build();

		// ImageLoader is itself a singleton; init here runs once because the constructor only runs
		// while sInstance is null.
		mImageLoader = ImageLoader.getInstance();
		mImageLoader.init(configuration);
	}

	/**
	 * Synchronized so concurrent first calls build one instance; the ctx passed on any later call
	 * is ignored.
	 */
	public static synchronized BitmapCacheManager getInstance(Context ctx) {
		if (sInstance == null) {
			sInstance = new BitmapCacheManager(ctx);
		}
		return sInstance;
	}

	/**
	 * 在后台线程中按顺序批量下载图片，每张图片的结果单独回调，全部处理完后回调onPictureListFinish
	 * 
	 * @param retrieveBitmapUrlList
	 *            列表下载bitmap
	 * @param listener
	 */
	public void downloadPictureInOrder(final ArrayList<String> retrieveBitmapUrlList, final ListPictureDownloadListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Counts every entry, including null or empty ones, so the index given to the
				// listener is the entry's position in the list; for ["a", "", "b"] the callbacks
				// get 0, 1 (failure) and 2.
				int callbackCount = 0;
				for (String url : retrieveBitmapUrlList) {
					if (url != null && !"".equals(url)) {
						// loadImageSync blocks this thread until the image is ready or fails,
						// which is what keeps the callbacks in list order.
						Bitmap bitmap = mImageLoader.loadImageSync(url, getDishplayImageOptions());
						if (bitmap == null) {
							// Every listener call here runs on this background thread, not the
							// main thread, so any UI work has to be posted by the listener.
							listener.onPictureListFailure(callbackCount, url);
						} else {
							listener.onEachPictureDownloadFinish(callbackCount, url, bitmap);
						}
						callbackCount++;
					} else {
						listener.onPictureListFailure(callbackCount, url);
						callbackCount++;
					}
				}
				// Called once after the whole list, whatever the number of failures; an empty list
				// gives only this call.
				listener.onPictureListFinish();
			}
		}).start();
	}

	/**
	 * @param url
	 * @param imageProcessor
	 * @param targetSize
	 *            目标尺寸，为null时不加载
	 * @param retrieveBitmapListener
	 */
	public void loadImage(String url, ImageProcessor imageProcessor, ImageSize targetSize, RetrieveBitmapListener retrieveBitmapListener) {
		// With a null size or url nothing is queued and the listener is never called.
		if (targetSize != null && url != null) {
			mImageLoader.loadImage(url, new com.nostra13.universalimageloader.core.assist.ImageSize(targetSize.width, targetSize.height),
					                                                  getDishplayImageOptions(imageProcessor),new AnimateFirstDisplayListener(retrieveBitmapListener));
		}
	}

	/**
	 * @param url
	 * @param mImageProcessor
	 * @param mRetrieveBitmapListener
	 */
	public void loadImage(String url, ImageProcessor mImageProcessor, RetrieveBitmapListener mRetrieveBitmapListener) {
		if (url != null) {
			mImageLoader.loadImage(url, getDishplayImageOptions(mImageProcessor), new AnimateFirstDisplayListener(mRetrieveBitmapListener));
		}
	}

	/**
	 * @param url
	 * @param targetSize
	 *            目标尺寸，为null时不加载
	 * @param retrieveBitmapListener
	 */
	public void loadImage(String url, ImageSize targetSize, RetrieveBitmapListener retrieveBitmapListener) {
		if (targetSize != null && url != null) {
			mImageLoader.loadImage(url, new com.nostra13.universalimageloader.core.assist.ImageSize(targetSize.width, targetSize.height),
					getDishplayImageOptions(), new AnimateFirstDisplayListener(retrieveBitmapListener));
		}
	}

	/**
	 * @param url
	 * @param retrieveBitmapListener
	 */
	public void loadImage(String url, RetrieveBitmapListener retrieveBitmapListener) {
		if (url != null) {
			mImageLoader.loadImage(url, getDishplayImageOptions(), new AnimateFirstDisplayListener(retrieveBitmapListener));
		}
	}

	/**
	 * @param url
	 * @param imageView
	 */
	public void displayImage(String url, ImageView imageView) {
		// No null check here, unlike loadImage; the url goes to the loader as is.
		mImageLoader.displayImage(url, imageView, getDishplayImageOptions());
	}
	

	/**
	 * @param url
	 * @param imageView
	 * @param option
	 *            显示选项
	 */
	public void displayImage(String url, ImageView imageView, DisplayImageOptions option) {
		mImageLoader.displayImage(url, imageView, option);
	}

	private DisplayImageOptions getDishplayImageOptions() {
		return getDishplayImageOptions(null);
	}

	/**
	 * Builds options with no placeholder images for loading, empty uri or failure, caching in
	 * memory and on disk; the two branches differ only in whether the processor is set as
	 * pre-processor, which runs before the bitmap goes into the memory cache.
	 */
	private DisplayImageOptions getDishplayImageOptions(BitmapProcessor bitmapProcessor) {
		// 缓存到内存和磁盘，考虑EXIF参数；有预处理器时加入预处理
		DisplayImageOptions options;
		if (bitmapProcessor != null) {
			options = new DisplayImageOptions.Builder().showImageOnLoading(null).showImageForEmptyUri(null).showImageOnFail(null).cacheInMemory(true)
					.cacheOnDisk(true).considerExifParams(true).preProcessor(bitmapProcessor).displayer(new BitmapImageDisplayer(0)).build();
		} else {
			options = new DisplayImageOptions.Builder().showImageOnLoading(null).showImageForEmptyUri(null).showImageOnFail(null).cacheInMemory(true)
					.cacheOnDisk(true).considerExifParams(true).displayer(new BitmapImageDisplayer(0)).build();
		}
		return options;

	}

	/**
	 * Forwards only successful loads; failed or cancelled loads keep SimpleImageLoadingListener's
	 * empty handlers, so the RetrieveBitmapListener gets no call for them.
	 */
	private class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
		RetrieveBitmapListener mRetrieveBitmapListener;

		public AnimateFirstDisplayListener(RetrieveBitmapListener mRetrieveBitmapListener) {
			this.mRetrieveBitmapListener = mRetrieveBitmapListener;
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
			// Built on the loader's callback thread before posting: cache directory path followed
			// by the hash-code name of the uri, without checking that the file exists.
			final String picturePath = PathUtil.getImageCachePath(context) + mFileNameGenerator.generate(imageUri);
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mRetrieveBitmapListener != null) {
						mRetrieveBitmapListener.onBitmapRetrieve(loadedImage, picturePath);
					}
				}
			});
		}
	}
}
