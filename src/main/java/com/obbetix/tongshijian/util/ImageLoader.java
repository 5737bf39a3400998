/*
 * Loads bitmaps for numbered requests on background threads and hands each result to a listener on
 * the handler's thread. Each loadImage call starts a thread that waits while loading is paused,
 * then tries the soft-reference memory cache keyed by URL, and otherwise calls loadImageFromUrl,
 * which keeps a disk copy named by the URL's MD5. lock, unlock, restore and setLoadLimit decide
 * which requests go on. A constructor must run before the static loadImageFromUrl, since it sets
 * the shared path.
 */
package com.obbetix.tongshijian.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;

import com.obbetix.tongshijian.ui.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ImageLoader{
	private Object lock = new Object();// 设置锁对象
	private boolean mAllowLoad = true;// 是否允许加载
	/**
	 * While this is true, every request loads whatever its t; lock() clears it, and only restore()
	 * sets it again.
	 */
	private boolean firstLoad = true;// 是否第一次下载
	/**
	 * Inclusive range of t that may load once firstLoad is false; both limits start at 0.
	 */
	private int mStartLoadLimit = 0;
	private int mStopLoadLimit = 0;
	/**
	 * Handler() binds to the looper of the constructing thread, so listener callbacks run there.
	 */
	final Handler handler = new Handler();
	private static String path;

	public static interface OnImageLoadListener {
		public void onImageLoad(Integer t, Bitmap bitmap);

		public void onError(Integer t);
	}

	private Map<String, SoftReference<Bitmap>> imageCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());

	public ImageLoader(Context context) {
		// The path is static, so the last constructed instance sets it for all; it goes between
		// the storage directory and the MD5 name with no separator added.
		path=context.getResources().getString(R.string.temp);
	}

	/**
	 * 设置允许加载的序号范围
	 * 
	 * @param startLoadLimit
	 * @param stopLoaLimit
	 */
	public void setLoadLimit(int startLoadLimit, int stopLoaLimit) {
		// A reversed range such as (5, 2) is ignored, and the old limits stay.
		if (startLoadLimit > stopLoaLimit) {
			return;
		}
		mStartLoadLimit = startLoadLimit;
		mStopLoadLimit = stopLoaLimit;
	}

	/**
	 * 恢复加载状态
	 */
	public void restore() {
		mAllowLoad = true;
		firstLoad = true;
	}

	/**
	 * 暂停加载
	 */
	public void lock() {
		mAllowLoad = false;
		firstLoad = false;
	}

	/**
	 * 解除锁定
	 */
	public void unlock() {
		// The flag is set before notifyAll so that threads woken from wait see loading allowed.
		mAllowLoad = true;
		synchronized (lock) {
			// 为了确保使用了同一个锁，所以将该行代码放在了synchronized代码块中
			lock.notifyAll(); // 唤醒 使用同一个lock调用了wait方法后 而处于阻塞状态的线程
		}

	}

	/**
	 * 加载图片
	 * 
	 * @param t
	 * @param imageUrl
	 * @param listener
	 */
	public void loadImage(final Integer t, final String imageUrl,
			final OnImageLoadListener listener) {
		final String mImageUrl = imageUrl;
		final OnImageLoadListener mListener = listener;
		final Integer mt = t;

		new Thread(new Runnable() {
			@Override
			public void run() {

				// Requests started while paused block here until unlock() calls notifyAll. The flag
				// is read under the lock, so an unlock() in between cannot be missed.
				synchronized (lock) {
					if (mAllowLoad == false) {
						try {
							lock.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				// The two checks are independent, so a request passing both loads twice; for
				// example, t = 0 with the default limits 0..0 while firstLoad is true.
				if (mAllowLoad && firstLoad) {
					loadImage(mImageUrl, mt, mListener);
				}

				if (mAllowLoad && mt <= mStopLoadLimit
						&& mt >= mStartLoadLimit) {
					loadImage(mImageUrl, mt, mListener);
				}

			}
		}).start();
	}

	/**
	 * 先查内存缓存，没有再下载，结果回调到主线程
	 * 
	 * @param mImageUrl
	 * @param mt
	 * @param mListener
	 */
	private void loadImage(final String mImageUrl, final Integer mt,
			final OnImageLoadListener mListener) {
		if (imageCache.containsKey(mImageUrl)) {
			SoftReference<Bitmap> softReference = imageCache.get(mImageUrl);
			final Bitmap d = softReference.get();
			if (d != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Checked again on the handler thread, so results arriving after lock()
						// are dropped; onError below has no such check.
						if (mAllowLoad) {
							mListener.onImageLoad(mt, d);
						}
					}
				});
				return;
			}
		}
		try {
			// A null result is still posted to onImageLoad but is not cached.
			final Bitmap d = loadImageFromUrl(mImageUrl);
			if (d != null) {
				imageCache.put(mImageUrl, new SoftReference<Bitmap>(d));
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (mAllowLoad) {
						mListener.onImageLoad(mt, d);
					}
				}
			});
		} catch (IOException e) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					mListener.onError(mt);
				}
			});
			e.printStackTrace();
		}
	}

	/**
	 * 从URL加载图片
	 * 
	 * @param url
	 * @return
	 * @throws IOException
	 */
	public static Bitmap loadImageFromUrl(String url) throws IOException {
		Bitmap bitmap = null;
		try {
			// With external storage mounted, the file cache is used; otherwise the stream is
			// decoded directly and nothing is saved.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				File f = new File(Environment.getExternalStorageDirectory()
						+ path + StoutUtils.getMD5(url));
				if (f.exists()) {
					FileInputStream fis = new FileInputStream(f);
					bitmap = BitmapFactory.decodeStream(fis);
					fis.close();
				} else {
					if (url == null || "".equals(url)) {
						return bitmap;
					}
					URL m = new URL(url);
					InputStream i = (InputStream) m.getContent();
					BufferedInputStream bis = new BufferedInputStream(i, 8192);
					DataInputStream in = new DataInputStream(i);
					// Written under another name first, so a download cut off midway leaves no
					// truncated cache file behind.
					File part = new File(f.getPath() + ".part");
					FileOutputStream out = new FileOutputStream(part);
					BufferedOutputStream bos = new BufferedOutputStream(out, 8192);
					byte[] buffer = new byte[1024];
					int byteread = 0;
					while ((byteread = bis.read(buffer)) != -1) {
						bos.write(buffer, 0, byteread);
					}
					bos.flush();
					in.close();
					out.close();
					// The recursive call then finds the renamed file and decodes it through the
					// exists branch.
					part.renameTo(f);
					// 写入缓存文件后再从文件读取
					return loadImageFromUrl(url);

				}

			} else {
				URL m = new URL(url);
				InputStream i = (InputStream) m.getContent();
				bitmap = BitmapFactory.decodeStream(i);
			}
		} catch (Exception e) {
			// Any exception, IO failures included, ends here, and bitmap is returned as it stands:
			// null unless decoding already ran.
			e.printStackTrace();
		}
		return bitmap;
	}
}
