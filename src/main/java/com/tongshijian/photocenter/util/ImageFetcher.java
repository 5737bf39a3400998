/*
 * Adds a download step to the resizing decoder. processBitmap picks a file named by the address's
 * MD5, in the ImageCache disk directory if one is set and in the app cache directory otherwise. It
 * downloads the file when it is missing, then decodes it at the requested size.
 */
package com.tongshijian.photocenter.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.obbetix.tongshijian.util.HttpUtil;
import com.obbetix.tongshijian.util.StoutUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 下载 data（图片地址）到缓存目录的文件里，再按缩略图大小解码。已下载过的直接用文件。
 */
public class ImageFetcher extends ImageResizer {

	public ImageFetcher(Context context, int imageSize) {
		super(context, imageSize);
	}

	@Override
	protected Bitmap processBitmap(Object data) {
		String url = String.valueOf(data);
		// Without an ImageCache, the app's internal cache directory holds the download.
		File file = mImageCache != null ? mImageCache.getDiskCacheFile(url)
				: new File(mContext.getCacheDir(), StoutUtils.getMD5(url));
		if (!file.exists()) {
			try {
				byte[] bytes = HttpUtil.getPhotoByWeb(url);
				FileOutputStream out = new FileOutputStream(file);
				try {
					out.write(bytes);
				} finally {
					out.close();
				}
			} catch (IOException e) {
				// A failed download or write deletes any partial file, so the next call retries
				// instead of decoding a truncated file.
				file.delete();
				return null;
			}
		}
		// Passes the file path to ImageResizer for the downsampled decode.
		return super.processBitmap(file.getPath());
	}
}
