/*
 * Shows the user's system notices as a paged, pull-to-refresh list. requestMsg2Web checks the
 * network and starts a thread that posts the page request with the saved token and parses the
 * "data" array; the result comes back through handler, and refreshHand fills or extends the
 * adapter on the UI thread. pageCount and isOnload are the shared paging state. Refresh and
 * onRestart reset them to page 1, while load-more advances them and rewinds them on failure. A
 * page of exactly 20 items turns load-more on, and a shorter page turns it off.
 */
package com.obbetix.tongshijian.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obbetix.tongshijian.adapter.SystemAdapter;
import com.obbetix.tongshijian.config.Config;
import com.obbetix.tongshijian.config.GlobleData;
import com.obbetix.tongshijian.domian.MyNotice;
import com.obbetix.tongshijian.interf.ParseCallBack;
import com.obbetix.tongshijian.util.CommonUtil;
import com.obbetix.tongshijian.util.HttpUtil;
import com.obbetix.tongshijian.util.JsonParserUtil;
import com.obbetix.tongshijian.util.StoutUtils;
import com.obbetix.tongshijian.util.ThreadPoolManager;
import com.obbetix.tongshijian.util.UrlUtils;
import com.obbetix.tongshijian.widget.PersonalInfoListView;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 系统消息
 */
public class SystemActivity extends Activity implements PersonalInfoListView.IXListViewListener,
		AdapterView.OnItemClickListener, View.OnClickListener {
	/**
	 * Holds every notice shown so far. Its emptiness decides whether the retry text appears and
	 * whether a retry restarts at page 1.
	 */
	private ArrayList<MyNotice> myNotice = new ArrayList<MyNotice>();
	private int pageCount;
	private String token;
	private SystemAdapter systemAdapter;
	/** 加载动画 */
	private ProgressBar dialogBar;
	private PersonalInfoListView infoListView;
	/** 是否是加载更多 */
	private boolean isOnload;
	private ThreadPoolManager manager;
	private TextView reClickLoadingText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msg);
		GlobleData.getInstance().addActivity(this);
		showProgress();
		initWidget();
	}

	private void initWidget() {
		pageCount = 1;
		manager = ThreadPoolManager.getInstance();
		SharedPreferences sharePre = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		// Null when no token has been saved; it is passed as is to every request.
		token = sharePre.getString("token", null);
		reClickLoadingText = (TextView) findViewById(R.id.reclickLoadingId);
		reClickLoadingText.setOnClickListener(this);
		infoListView = (PersonalInfoListView) findViewById(R.id.defListViewId);
		systemAdapter = new SystemAdapter(this);
		infoListView.setAdapter(systemAdapter);
		infoListView.setSelector(R.drawable.listview_home);
		infoListView.setXListViewListener(this);
		// Load-more stays off until a full page of 20 arrives.
		infoListView.setPullLoadEnable(false);
		infoListView.setOnItemClickListener(this);
		requestMsg2Web(pageCount);
	}

	/**
	 * 获取分页数据
	 * 
	 * @param page
	 */
	private void requestMsg2Web(final int page) {
		boolean isNetFlag = HttpUtil.checkReqestNetworkState(SystemActivity.this);
		if (isNetFlag) {
			// page is final, so the thread requests the number current at call time even if
			// pageCount changes later.
			new Thread(new Runnable() {
				@Override
				public void run() {
					requestListMsgData(page);
				}
			}).start();
		} else {
			stopNotifySign();
			showToast(R.string.checknetstate);
			stopProgressBar();
			// A failure after data has loaded keeps the current items visible without the retry
			// text.
			if (myNotice == null || myNotice.size() == 0) {
				reClickLoadingText.setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * On success it sends what=0 with the parsed list, and on any exception it sends what=1. An
	 * empty data array sends what=0 with an empty list.
	 */
	private void requestListMsgData(int pageCount) {
		try {
			String msgContent = UrlUtils.getRequestmyNoticeContent(token, pageCount);
			String result = HttpUtil.ByHttpPost(this, msgContent, "Message.aspx");
			JSONObject obj = new JSONObject(result);
			final ArrayList<MyNotice> notices = new ArrayList<MyNotice>();
			// getString returns a nested array as its JSON text, so "data" may hold either an
			// array or a string containing array text.
			JSONArray array = new JSONArray(obj.getString("data"));
			if (array.length() != 0) {
				for (int i = 0; i < array.length(); i++) {
					JsonParserUtil.parseMyNotice(array.getString(i), new ParseCallBack<MyNotice>() {
						@Override
						public void parseJson(MyNotice t) {
							notices.add(t);
						}
					});

				}
				// The message is sent right after the loop with whatever the callbacks have added
				// to notices.
				Message msg = Message.obtain();
				msg.obj = notices;
				msg.what = 0;
				handler.sendMessage(msg);
			} else {
				handler.sendMessage(handler.obtainMessage(0, notices));
			}

		} catch (IOException e) {
			handler.sendEmptyMessage(1);
			e.printStackTrace();
		} catch (JSONException e) {
			handler.sendEmptyMessage(1);
			e.printStackTrace();
		} catch (Exception e) {
			handler.sendEmptyMessage(1);
			e.printStackTrace();
		}
	}

	private void showProgress() {
		dialogBar = (ProgressBar) findViewById(R.id.progressbarId);
		dialogBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		skipMsgDetail(parent, position);
	}

	private void skipMsgDetail(AdapterView<?> parent, int position) {
	}

	@Override
	public void onRefresh() {
		boolean isNetFlag = HttpUtil.checkReqestNetworkState(this);
		if (isNetFlag) {
			// Cleared so refreshAdapter replaces the list rather than appending to it.
			isOnload = false;
			pageCount = 1;
			// requestMsg2Web checks the network again and may touch views, so it runs on the UI
			// thread; it starts its own thread for the request.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					requestMsg2Web(pageCount);
				}
			});
		} else {
			stopNotifySign();
			showToast(R.string.checknetstate);
		}
	}

	@Override
	public void onLoadMore() {
		// The page number advances before the network check; an offline or failed attempt sets it
		// back.
		pageCount++;
		isOnload = true;
		boolean isNetFlag = HttpUtil.checkReqestNetworkState(this);
		if (isNetFlag) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					requestMsg2Web(pageCount);
				}
			});
		} else {
			stopNotifySign();
			showToast(R.string.checknetstate);
			pageCount--; // the next load-more asks for the same page again
		}
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			refreshHand(msg);
		}
	};

	@SuppressWarnings("unchecked")
	protected void refreshHand(Message msg) {
		// what 0 carries a list and what 1 a failure; any other code is ignored.
		switch (msg.what) {
		case 0:
			stopProgressBar();
			ArrayList<MyNotice> noticeLists = (ArrayList<MyNotice>) msg.obj;
			if (noticeLists == null) {
				showToast(R.string.webdataerror);
				stopNotifySign();
			} else {
				int size = noticeLists.size();
				// For example, a page of 20 enables load-more for the next page, and a page of 7
				// is shown and disables it. An empty page adds nothing and only stops the
				// indicators.
				if (size == 0) {
					infoListView.setPullLoadEnable(false);
					stopNotifySign();
				} else if (size < 20) {
					refreshAdapter(noticeLists);
					infoListView.setPullLoadEnable(false);
				} else if (size == 20) {
					infoListView.setPullLoadEnable(true);
					refreshAdapter(noticeLists);
				}
			}
			break;
		case 1:
			stopProgressBar();
			stopNotifySign();
			showToast(R.string.webdataerror);
			if (isOnload) {
				pageCount--; // the next load-more asks for the same page again
			}
			if (myNotice == null || myNotice.size() == 0) {
				reClickLoadingText.setVisibility(View.VISIBLE);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * On load-more the page is appended to myNotice and the adapter receives the whole list. On
	 * refresh, myNotice is refilled and the list view is stamped with the refresh time, while the
	 * adapter receives the new page's list itself.
	 */
	private void refreshAdapter(ArrayList<MyNotice> noticeLists) {
		if (isOnload) {
			myNotice.addAll(noticeLists);
			stopNotifySign();
			systemAdapter.setMyNotice(myNotice);
			systemAdapter.notifyDataSetChanged();
		} else {
			myNotice.clear();
			myNotice.addAll(noticeLists);
			onLoad2Data();
			systemAdapter.setMyNotice(noticeLists);
			systemAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Returning to the screen drops the accumulated notices and reloads page 1 in refresh mode.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		pageCount = 1;
		isOnload = false;
		myNotice.clear();
		requestMsg2Web(pageCount);
	}

	private void stopProgressBar() {
		if (dialogBar.getVisibility() == View.VISIBLE) {
			dialogBar.setVisibility(View.GONE);
		}
	}

	private void showToast(int resId) {
		StoutUtils.showToast(getApplicationContext(), resId);
	}

	private void onLoad2Data() {
		stopNotifySign();
		CommonUtil.setRefrshDate(infoListView);
	}

	private void stopNotifySign() {
		if (infoListView != null) {
			infoListView.stopRefresh();
			infoListView.stopLoadMore();
		}
	}

	/**
	 * Time of the last Back press that showed the reminder; zero means none yet.
	 */
	private long exitTime = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// For example, a press at t stores t. A second press at t+1500 ms falls within 2000
			// ms, so Config.COUNT is reset to 0 and the app exits through GlobleData. A press at
			// t+2500 ms only shows the toast again and restarts the window.
			if (System.currentTimeMillis() - exitTime > 2000) {
				StoutUtils.showToast(this, R.string.clickagain);
				exitTime = System.currentTimeMillis();
			} else {
				Config.COUNT = 0;
				GlobleData.getInstance().exit();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch the list does not consume acts as a retry while the retry text shows, once: the
		// first event hides it. It goes back to page 1 only when nothing has loaded yet.
		if (reClickLoadingText.getVisibility() == View.VISIBLE) {
			if (myNotice != null && myNotice.size() == 0) {
				pageCount = 1;
			}
			showProgress();
			reClickLoadingText.setVisibility(View.GONE);
			requestMsg2Web(pageCount);
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reclickLoadingId:
			// Works like the touch retry: it restarts at page 1 only when nothing has loaded, then
			// shows the spinner and hides the text before requesting.
			if (myNotice != null && myNotice.size() == 0) {
				pageCount = 1;
			}
			showProgress();
			reClickLoadingText.setVisibility(View.GONE);
			requestMsg2Web(pageCount);
			break;

		default:
			break;
		}
	}
}
