/*
 * Loads a remote image into an ImageView off the main thread and caches it on external storage.
 * download tags the view with the URL and queues a thread-pool task that fetches and decodes the
 * bytes. The task then posts the bitmap to the main looper and writes the raw bytes to the cache
 * path.
 */
package com.obbetix.tongshijian.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.obbetix.tongshijian.ui.R;

import java.io.FileOutputStream;

/**
 * 异步下载图片并显示到 ImageView。flag 为 "true" 时是头像：缓存到 R.string.temp，圆角显示；
 * 为 "f" 时是内容图片：缓存到 R.string.contenttemp，原样显示。缓存文件名为 url 的 MD5。
 */
public class ImageDownloader {

	private Context context;
	/**
	 * Bound to the main looper, so posted view updates run on the UI thread whichever thread
	 * created this object.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	// 只保存 Context：可能在 Activity 的字段初始化时创建，此时还不能读取资源
	public ImageDownloader(Context context) {
		this.context = context;
	}

	public void download(final String url, final ImageView view, final String flag) {
		if (url == null) {
			return;
		}
		// 列表行会复用 ImageView，结果回来时 tag 已经换了就不再显示
		view.setTag(url);
		final boolean isAvatar = "true".equals(flag);
		final String path = Environment.getExternalStorageDirectory()
				+ context.getString(isAvatar ? R.string.temp : R.string.contenttemp) + StoutUtils.getMD5(url);
		ThreadPoolManager.getInstance().addTask(new Runnable() {
			@Override
			public void run() {
				try {
					byte[] data = HttpUtil.getPhotoByWeb(url);
					Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					// Bytes that don't decode as an image are dropped: nothing is shown and
					// nothing is cached.
					if (bitmap == null) {
						return;
					}
					final Bitmap shown = isAvatar ? ImageUtil.GetRoundedCornerBitmap(bitmap, 6) : bitmap;
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (url.equals(view.getTag())) {
								view.setImageBitmap(shown);
								if (!isAvatar) {
									// A content image clears the placeholder background once the
									// real picture arrives; an avatar keeps its background.
									view.setBackgroundDrawable(null);
								}
							}
						}
					});
					// 先显示再写缓存；SD 卡不可用时只显示不保存
					if (ImageUtil.sdcardIsAlready()) {
						FileOutputStream out = new FileOutputStream(path);
						try {
							out.write(data);
						} finally {
							out.close();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
