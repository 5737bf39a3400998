/*
 * Static image helpers: a check that external storage is mounted, a decode of a cached file into a
 * Bitmap, a rounded-corner clip of a bitmap, and decode options for large images. The methods
 * share no state and can be called in any order.
 */
package com.obbetix.tongshijian.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;

import java.io.File;

/**
 * 图片缓存读取与处理。
 */
public class ImageUtil {

	/**
	 * SD 卡是否已挂载可用
	 */
	public static boolean sdcardIsAlready() {
		// Only a full read-write mount counts; a read-only mount returns false here, unlike
		// SdcardUtil.isSdcardReadable.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 从本地缓存读取图片，文件不存在或无法解码时返回 null
	 */
	public static Bitmap getImageFromLocal(String path) {
		// Checking that the file exists lets a missing file return null without calling the
		// decoder.
		if (!new File(path).exists()) {
			return null;
		}
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * 生成圆角图片（头像）
	 */
	public static Bitmap GetRoundedCornerBitmap(Bitmap bitmap, float roundPx) {
		// The output is always ARGB_8888, whatever the source config, so the cut-away corners can
		// hold transparency.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		paint.setAntiAlias(true);
		// Clears the canvas to fully transparent, so only the rounded rectangle drawn next is
		// opaque.
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(new RectF(rect), roundPx, roundPx, paint);
		// SRC_IN keeps source pixels only where the rounded rectangle was painted, which cuts the
		// bitmap to that shape; with roundPx 0 the result is a plain copy.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * 圆角图片（RoundedCornerBitmap），同 GetRoundedCornerBitmap
	 */
	public static Bitmap getRCB(Bitmap bitmap, float roundPx) {
		return GetRoundedCornerBitmap(bitmap, roundPx);
	}

	/**
	 * 解码大图用的省内存选项：RGB_565，可回收，tempStorageKb 为解码临时缓冲区大小（KB）
	 */
	public static BitmapFactory.Options getOption(int tempStorageKb) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inPurgeable = true;
		options.inInputShareable = true;
		// The buffer size is tempStorageKb times 1024 bytes, so 16 gives a 16384-byte array.
		options.inTempStorage = new byte[tempStorageKb * 1024];
		return options;
	}
}
