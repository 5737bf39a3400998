/*
 * Image cache held in a retained headless fragment, so findOrCreateCache returns the same instance
 * for an activity across configuration changes. Bitmaps live in an LruCache sized in bytes.
 * getDiskCacheFile maps an address to a file in a directory under external storage; this class
 * only supplies that path and neither reads nor writes the file.
 */
package com.tongshijian.photocenter.util;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;

import com.obbetix.tongshijian.util.StoutUtils;

import java.io.File;

/**
 * 图片缓存：内存里是 LruCache，磁盘上是 SD 卡 uniqueName 目录下以 StoutUtils.getMD5(地址) 命名的文件
 * （与 ImageDownloader 用同一目录、同一命名）。
 */
public class ImageCache {

	private static final String TAG = "ImageCache";
	/**
	 * Budget in bytes, matching the units returned by sizeOf.
	 */
	private static final int DEFAULT_MEM_CACHE_SIZE = 1024 * 1024 * 5; // 5MB

	private LruCache<String, Bitmap> mMemoryCache;
	private File mDiskCacheDir;

	private ImageCache(ImageCacheParams cacheParams) {
		// uniqueName is appended directly to the storage root path, so it needs its own leading
		// separator, such as "/cache".
		mDiskCacheDir = new File(Environment.getExternalStorageDirectory() + cacheParams.uniqueName);
		// Creates the directory up front, including any missing parents.
		mDiskCacheDir.mkdirs();
		mMemoryCache = new LruCache<String, Bitmap>(cacheParams.memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Size is counted in bytes: a 100x100 ARGB_8888 bitmap has 400-byte rows, so it
				// costs 40000 toward the limit.
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	/**
	 * 取 activity 保留的缓存（屏幕旋转后仍在），没有就新建
	 */
	public static ImageCache findOrCreateCache(FragmentActivity activity, ImageCacheParams cacheParams) {
		FragmentManager fm = activity.getSupportFragmentManager();
		RetainFragment retainFragment = (RetainFragment) fm.findFragmentByTag(TAG);
		if (retainFragment == null) {
			retainFragment = new RetainFragment();
			// commitAllowingStateLoss permits adding the fragment even after the activity's state
			// was saved.
			fm.beginTransaction().add(retainFragment, TAG).commitAllowingStateLoss();
		}
		// A retained fragment keeps this field through rotation, so the cache is built only the
		// first time.
		if (retainFragment.imageCache == null) {
			retainFragment.imageCache = new ImageCache(cacheParams);
		}
		return retainFragment.imageCache;
	}

	public void addBitmapToCache(String data, Bitmap bitmap) {
		// Existing entries are kept: putting a second bitmap under the same key does nothing.
		if (mMemoryCache.get(data) == null) {
			mMemoryCache.put(data, bitmap);
		}
	}

	public Bitmap getBitmapFromMemCache(String data) {
		return mMemoryCache.get(data);
	}

	public File getDiskCacheFile(String data) {
		// The file name is the 32-character MD5 hex of the address, so any string maps to a valid
		// file name.
		return new File(mDiskCacheDir, StoutUtils.getMD5(data));
	}

	public static class ImageCacheParams {
		String uniqueName;
		/**
		 * Byte budget for the memory cache, which callers can change before findOrCreateCache.
		 */
		public int memCacheSize = DEFAULT_MEM_CACHE_SIZE;

		public ImageCacheParams(String uniqueName) {
			this.uniqueName = uniqueName;
		}
	}

	/**
	 * 不带界面的 Fragment，配置变化时保留下来，用来存放缓存
	 */
	public static class RetainFragment extends Fragment {
		private ImageCache imageCache;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Retaining the instance keeps the fragment, and its imageCache, when the activity is
			// recreated.
			setRetainInstance(true);
		}
	}
}
