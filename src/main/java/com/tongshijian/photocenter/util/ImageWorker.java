/*
 * Loads the bitmap for item num of the adapter into an ImageView off the UI thread. String.valueOf
 * of the item is both the memory-cache key and the view's tag. A cache hit is shown at once; a
 * miss clears the view and runs processBitmap on the shared thread pool. That task caches the
 * result and posts it to the main looper. setAdapter must be called before loadImage, since
 * getItem is used without a null check.
 */
package com.tongshijian.photocenter.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.obbetix.tongshijian.domian.PersonalMyFragmentEntity;
import com.obbetix.tongshijian.util.ThreadPoolManager;

/**
 * 把第 num 项的图片异步装进 ImageView：先查内存缓存，没有就在线程池里 processBitmap，
 * 回到 UI 线程时 ImageView 仍然要这一项才显示。
 */
public abstract class ImageWorker {

	protected Context mContext;
	protected ImageCache mImageCache;
	private ImageWorkerAdapter mImageWorkerAdapter;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	protected ImageWorker(Context context) {
		mContext = context;
	}

	public void loadImage(int num, final ImageView imageView) {
		final Object data = mImageWorkerAdapter.getItem(num);
		final String key = String.valueOf(data);
		if (key.equals(imageView.getTag())) {
			return; // 已显示或正在加载这一项
		}
		imageView.setTag(key);
		Bitmap bitmap = mImageCache != null ? mImageCache.getBitmapFromMemCache(key) : null;
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageDrawable(null);
		// Captured so a later setImageCache does not change where this task stores its result.
		final ImageCache cache = mImageCache;
		ThreadPoolManager.getInstance().addTask(new Runnable() {
			@Override
			public void run() {
				final Bitmap result = processBitmap(data);
				if (result == null) {
					return;
				}
				if (cache != null) {
					cache.addBitmapToCache(key, result);
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// The view may have been rebound to another item while decoding; a changed
						// tag drops this result so the newer image stays.
						if (key.equals(imageView.getTag())) {
							imageView.setImageBitmap(result);
						}
					}
				});
			}
		});
	}

	public void setImageCache(ImageCache imageCache) {
		mImageCache = imageCache;
	}

	public void setAdapter(ImageWorkerAdapter adapter) {
		mImageWorkerAdapter = adapter;
	}

	public ImageWorkerAdapter getAdapter() {
		return mImageWorkerAdapter;
	}

	/**
	 * 在后台线程里把 data 变成位图，失败返回 null
	 */
	protected abstract Bitmap processBitmap(Object data);

	public static abstract class ImageWorkerAdapter {
		public abstract Object getItem(int num);

		public abstract int getSize();

		public abstract PersonalMyFragmentEntity getItemObject(int num);
	}
}
