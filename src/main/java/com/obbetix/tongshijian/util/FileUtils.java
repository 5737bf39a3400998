/*
 * Downloads a document into a directory and builds an Intent that opens a local file.
 * saveFileTocache names the file after the URL's last path segment, creates the directory if
 * needed, fetches the bytes through HttpUtil.getPhotoByWeb and writes them out. openFile maps the
 * file's extension to a MIME type and returns the Intent only when some activity can handle it.
 */
package com.obbetix.tongshijian.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

/**
 * 文档的下载与打开。
 */
public class FileUtils {

	/**
	 * 把 url 指向的文件下载到 dirPath 下（文件名取 url 最后一段，保留扩展名），返回保存路径；失败时抛出异常。
	 */
	public static String saveFileTocache(String url, String dirPath) throws IOException {
		String name = Uri.parse(url).getLastPathSegment();
		if (name == null) {
			throw new IOException("no file name in " + url);
		}
		File dir = new File(dirPath);
		// An existing directory is fine here; if the directory can't be created, opening the
		// output stream below throws an IOException.
		dir.mkdirs();
		File file = new File(dir, name);
		byte[] data = HttpUtil.getPhotoByWeb(url);
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
		return file.getAbsolutePath();
	}

	/**
	 * 按扩展名找打开文件的程序；没有能打开它的程序时返回 null。
	 */
	public static Intent openFile(String path, Context context) {
		File file = new File(path);
		String name = file.getName();
		// Takes everything after the last dot, lowercased, so report.PDF gives pdf; a name with no
		// dot gives the whole name.
		String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file), type == null ? "*/*" : type);
		if (context.getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
			return null;
		}
		return intent;
	}
}
