/*
 * Fetches image bytes on a pooled background thread and passes them to the UI through a Handler,
 * optionally keeping a JPEG copy on external storage. showFragmentImg queues a task that posts a
 * Message carrying the target ImageView and the bytes. When isRestore is set, the task then
 * decodes the bytes and passes the bitmap to saveImage. The static path field is overwritten by
 * every such task.
 */
package com.obbetix.tongshijian.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.obbetix.tongshijian.domian.PictureEntity;
import com.obbetix.tongshijian.ui.R;

import java.io.FileOutputStream;
import java.io.IOException;

public class ConductPhotoUtil {
	private static String path;

	public static void showFragmentImg(final Context context, final PictureEntity entity, final String imgUrl,
			final Handler handler, final ImageView transImg, final boolean isRestore) {
		// A null or empty URL queues nothing, so the handler never gets a message.
		if (imgUrl != null && !"".equals(imgUrl)) {
			ThreadPoolManager manager = ThreadPoolManager.getInstance();
			manager.addTask(new Runnable() {
				@Override
				public void run() {
					try {
						byte[] data = HttpUtil.getPhotoByWeb(imgUrl);
						// The receiver matches what 3 with arg1 Constant.MAINACTIVITY, and reads
						// "data" and the optional "picUrlEntity" from the bundle.
						Message msg = Message.obtain();
						msg.obj = transImg;
						msg.what = 3;
						msg.arg1 = Constant.MAINACTIVITY;
						Bundle bundle = msg.getData();
						bundle.putByteArray("data", data);
						if (entity != null) {
							bundle.putParcelable("picUrlEntity", entity);
						}
						// Sending before the cache write lets the view update even if decoding or
						// saving then fails.
						handler.sendMessage(msg);
						if (isRestore) {
							if (SdcardUtil.isSdcardReadable() && SdcardUtil.isSdcardWritable()) {
								Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
								path = context.getResources().getString(R.string.temp);
								// The file name is the MD5 of the URL, so saving the same URL
								// again overwrites one file under the R.string.temp directory.
								saveImage(Environment.getExternalStorageDirectory() + path + StoutUtils.getMD5(imgUrl),
										bitmap);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * The stream is closed in finally even if compress throws, and every exception is printed
	 * rather than passed to the caller.
	 */
	public static void saveImage(final String imagePath, final Bitmap bitmap) throws IOException {
		try {
			FileOutputStream fos = new FileOutputStream(imagePath);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
