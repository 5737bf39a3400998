/*
 * Performs all HTTP work with HttpURLConnection: JSON posts, the multipart fragment upload, image
 * fetches and file downloads with progress. Each request opens through openConnection, which sets
 * the timeouts. Responses are read through readBody, which turns a non-200 status into an
 * IOException and otherwise buffers the whole body, except in download, which streams the body to
 * a file. The calls block, and Android rejects network calls on the main thread, so they must run
 * on worker threads. Each method disconnects its connection in a finally block.
 */
package com.obbetix.tongshijian.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obbetix.tongshijian.ui.R;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 网络请求工具类。服务器地址取自字符串资源 weburl，接口名（如 "User.aspx"）拼在其后。
 */
public class HttpUtil {

	private static final int CONNECT_TIMEOUT = 10 * 1000;
	private static final int READ_TIMEOUT = 20 * 1000;

	/**
	 * 判断当前是否有可用的网络连接。只查询状态，不操作界面，可在任意线程调用。
	 */
	public static boolean checkReqestNetworkState(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * 以 POST 发送 JSON 请求体，返回服务器返回的文本。
	 */
	public static String SendRequest(Context context, String json, String path) throws IOException {
		return ByHttpPost(context, json, path);
	}

	/**
	 * JSON 文本作为 UTF-8 请求体 POST 到 weburl + path；非 200 或连接失败时抛出 IOException。
	 */
	public static String ByHttpPost(Context context, String json, String path) throws IOException {
		HttpURLConnection conn = openConnection(context.getString(R.string.weburl) + path);
		try {
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			try {
				// String.valueOf turns a null json into the four-character text null instead of
				// throwing.
				out.write(String.valueOf(json).getBytes("UTF-8"));
			} finally {
				out.close();
			}
			return new String(readBody(conn), "UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * 发布新碎片：multipart/form-data 提交到 Fragment.aspx（transaction=addFragment），
	 * 有图片时附带文件域 file。返回的 code 为 success 时返回 true，其余情况（含异常）返回 false。
	 */
	public static boolean ByHttpPost(Context context, String token, String val, String fragtype, File file) {
		// A new boundary for each request, built from the current time, makes it unlikely to
		// appear inside the parts.
		String boundary = "----tongshijian" + System.currentTimeMillis();
		try {
			HttpURLConnection conn = openConnection(context.getString(R.string.weburl) + "Fragment.aspx");
			try {
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				OutputStream out = conn.getOutputStream();
				try {
					// Each part is --boundary, a Content-Disposition and Content-Type header, a
					// blank line, the UTF-8 value and CRLF.
					writePart(out, boundary, "source", "android");
					writePart(out, boundary, "transaction", "addFragment");
					writePart(out, boundary, "token", token);
					writePart(out, boundary, "val", val);
					writePart(out, boundary, "fragtype", fragtype);
					// Without a file the request carries only the five text fields; with one, the
					// file's bytes are streamed from disk and always labelled image/jpeg.
					if (file != null) {
						out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
								+ file.getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
						InputStream in = new FileInputStream(file);
						try {
							copy(in, out);
						} finally {
							in.close();
						}
						out.write("\r\n".getBytes("UTF-8"));
					}
					// The closing delimiter adds two trailing dashes, which tells the server the
					// body has ended.
					out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
				} finally {
					out.close();
				}
				String result = new String(readBody(conn), "UTF-8");
				// optString returns an empty string when code is missing, so only an exact success
				// counts. A reply that isn't JSON throws and ends in the catch, which returns
				// false.
				return "success".equals(new JSONObject(result).optString("code"));
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * GET 下载图片，返回全部字节；失败时抛出异常，不会返回 null。
	 */
	public static byte[] getPhotoByWeb(String url) throws IOException {
		HttpURLConnection conn = openConnection(url);
		try {
			return readBody(conn);
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * 下载文件（新版本 apk）到 filePath，用 pd 显示进度。成功返回文件，任何失败返回 null。
	 */
	public static File download(ProgressDialog pd, String url, String filePath) {
		try {
			HttpURLConnection conn = openConnection(url);
			try {
				// A non-200 status returns null here instead of throwing, which matches this
				// method's null-on-failure contract.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				// The progress maximum is the byte count the server announces, so progress reaches
				// it when that many bytes have arrived.
				pd.setMax(conn.getContentLength());
				File file = new File(filePath);
				file.getParentFile().mkdirs();
				InputStream in = conn.getInputStream();
				OutputStream out = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[8192];
					int len;
					int total = 0;
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
						total += len;
						// Progress is reported after every chunk of at most 8192 bytes; for
						// example, a 20000-byte file reports 8192, 16384 and 20000 if each read
						// fills the buffer.
						pd.setProgress(total);
					}
				} finally {
					out.close();
					in.close();
				}
				return file;
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static HttpURLConnection openConnection(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		return conn;
	}

	// 非 200 的响应按失败处理
	private static byte[] readBody(HttpURLConnection conn) throws IOException {
		// getResponseCode sends the request if needed and waits for the status line.
		int code = conn.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			throw new IOException("HTTP " + code + " " + conn.getURL());
		}
		InputStream in = conn.getInputStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/**
	 * value is concatenated as is, so a null value is sent as the text null.
	 */
	private static void writePart(OutputStream out, String boundary, String name, String value) throws IOException {
		out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name
				+ "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + value + "\r\n").getBytes("UTF-8"));
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		// Copies in 8 KB chunks until read returns -1.
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
	}
}
