/*
 * Shows one link in a WebView. The activity registers itself with GlobleData, then reads the
 * "toUrl" extra, which must be present because startsWith is called on it directly.
 */
package com.obbetix.tongshijian.ui;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obbetix.tongshijian.config.GlobleData;

/**
 * 显示正文里点击的链接（extra "toUrl"）。
 */
public class WebViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GlobleData.getInstance().addActivity(this);
		setContentView(R.layout.webview);
		WebView webView = (WebView) findViewById(R.id.WebviewId);
		// 页面内的跳转留在本界面
		webView.setWebViewClient(new WebViewClient());
		String url = getIntent().getStringExtra("toUrl");
		// 以 www. 开头的链接没有协议
		if (url.startsWith("www.")) {
			url = "http://" + url;
		}
		webView.loadUrl(url);
	}
}
