/*
 * Shows a paged list of reply messages fetched from "Message.aspx" with the stored token. A plain
 * background thread does the request and parsing, then posts either a list of ReplayMSG (what 0)
 * or a failure (what 1) to the handler, so refreshHand runs on the UI thread. pageCount and
 * isOnload are shared between the pull listeners and refreshHand: refresh resets to page 1 and
 * replaces the list, while load-more moves to the next page and appends it. Tapping a row opens a
 * popup for replying to it or viewing the sender's profile.
 */
package com.obbetix.tongshijian.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obbetix.tongshijian.adapter.ReplayMSGAdapter;
import com.obbetix.tongshijian.config.Config;
import com.obbetix.tongshijian.config.GlobleData;
import com.obbetix.tongshijian.domian.ReplayMSG;
import com.obbetix.tongshijian.interf.ParseCallBack;
import com.obbetix.tongshijian.util.CommonUtil;
import com.obbetix.tongshijian.util.Constant;
import com.obbetix.tongshijian.util.HttpUtil;
import com.obbetix.tongshijian.util.JsonParserUtil;
import com.obbetix.tongshijian.util.StoutUtils;
import com.obbetix.tongshijian.util.ThreadPoolManager;
import com.obbetix.tongshijian.util.UrlUtils;
import com.obbetix.tongshijian.widget.PersonalInfoListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息内容列表显示
 */
public class ReplayActivity extends Activity implements
		PersonalInfoListView.IXListViewListener, AdapterView.OnItemClickListener,
		View.OnClickListener {
	private ReplayMSGAdapter replayAdapter;
	private int pageCount;
	private PersonalInfoListView infoListView;
	private boolean isOnload;
	/**
	 * Holds every row loaded so far; refreshAdapter replaces or extends it, and its size decides
	 * whether the retry text appears.
	 */
	private ArrayList<ReplayMSG> replayList = new ArrayList<ReplayMSG>();
	//显示进度条
	private ProgressBar dialogBar;
	// 获取网络数据/网络的问题，用户点击屏幕进行重新的刷新
	private TextView reClickLoadingText;
	private String token;
	private Map<Integer, Spannable> strMaps;
	private ThreadPoolManager manager;

	/**
	 * Built while the activity is constructed on the main thread, so it is bound to the main
	 * looper and every refreshHand call runs there.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			refreshHand(msg);
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msg);
		GlobleData.getInstance().addActivity(this);
		showProgress();
		initWidget();
	}

	//当前页面资源的初始化
	private void initWidget() {
		pageCount = 1;
		manager = ThreadPoolManager.getInstance();
		SharedPreferences pre = getSharedPreferences("userInfo",
				Context.MODE_PRIVATE);
		// Null when no token was ever saved; the request is still built with it.
		token = pre.getString("token", null);

		reClickLoadingText = (TextView) findViewById(R.id.reclickLoadingId);
		reClickLoadingText.setOnClickListener(this);

		infoListView = (PersonalInfoListView) findViewById(R.id.defListViewId);
		strMaps = new HashMap<Integer, Spannable>();
		replayAdapter = new ReplayMSGAdapter(ReplayActivity.this, infoListView,
				handler, strMaps);
		infoListView.setAdapter(replayAdapter);
		infoListView.setXListViewListener(this);
		infoListView.setPullLoadEnable(false);
		infoListView.setOnItemClickListener(this);// item点击
		requestMsg2Web(pageCount);
	}

	// 加载相关的数据
	private void requestMsg2Web(final int page) {
		boolean isNetFlag = HttpUtil.checkReqestNetworkState(this);
		if (isNetFlag) {
			new Thread(new Runnable() {
				public void run() {
					requestListMsgData(page);
				}
			}).start();
		} else {
			stopNotifySign();
			showToast(R.string.checknetstate);
			stopProgressBar();
			if (replayList.size() == 0) {
				reClickLoadingText.setVisibility(View.VISIBLE);
			}
			return;
		}
	}

	// 读取web上面的数据
	private void requestListMsgData(final int pageCount) {
		String msgContent;
		try {
			// Runs on the worker thread started in requestMsg2Web, so it must touch no view; every
			// outcome, including any exception, reaches the UI only through the handler.
			msgContent = UrlUtils.getRequestReply(pageCount, token);
			String result = HttpUtil.ByHttpPost(this, msgContent,
					"Message.aspx");
			JSONObject obj = new JSONObject(result);
			//服务器返回值
			JSONArray array = new JSONArray(obj.getString("data"));
			final ArrayList<ReplayMSG> replay = new ArrayList<ReplayMSG>();
			// An empty data array posts an empty list, which stops the indicators.
			if (array.length() != 0) {
				for (int i = 0; i < array.length(); i++) {
					JsonParserUtil.parseReplayMSG(array.getString(i),
							new ParseCallBack<ReplayMSG>() {
								@Override
								public void parseJson(ReplayMSG t) {
									replay.add(t);
								}
							});
				}
				Message msg = Message.obtain();
				msg.obj = replay;
				msg.what = 0;
				handler.sendMessage(msg);
			} else {
				handler.sendMessage(handler.obtainMessage(0, replay));
				return;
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

	//显示dialog
	private void showProgress() {
		dialogBar = (ProgressBar) findViewById(R.id.progressbarId);
		dialogBar.setVisibility(View.VISIBLE);
	}

	// 单击每个item 跳转到相应的记录
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		skipMsgDetail(parent, position);
	}

	// 跳转相关的消息记录
	private void skipMsgDetail(AdapterView<?> parent, int position) {
		ReplayMSG entity = (ReplayMSG) parent.getAdapter()
				.getItem(position);
		if (entity != null) {
			String useId = entity.getUserID();
			String userFragmentId = entity.getFragmentID();
			String replayId = entity.getReplyID();
			showDialog(useId, replayId, userFragmentId);
		} else {
			showToast(R.string.errorparam);
		}
	}

	// 刷新的监听接口
	@Override
	public void onRefresh() {
		boolean isNetFlag = HttpUtil.checkReqestNetworkState(this);
		if (isNetFlag) {
			isOnload = false;
			pageCount = 1;
			// requestMsg2Web checks the network again and may touch views, so it runs on the UI
			// thread; it starts its own thread for the request.
			runOnUiThread(new Runnable() {
				public void run() {
					requestMsg2Web(pageCount);
				}
			});
		} else {
			stopNotifySign();
			showToast(R.string.checknetstate);
		}
	}

	// 加载更多的配置
	@Override
	public void onLoadMore() {
		// The page number goes up before the request, so the first load-more asks for page 2.
		// Offline or on failure it goes back.
		pageCount++;
		// This flag makes refreshAdapter append the page rather than replace the list.
		isOnload = true;
		boolean isNetFlag = HttpUtil.checkReqestNetworkState(this);
		if (isNetFlag) {
			runOnUiThread(new Runnable() {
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

	/**
	 * A page of 20 rows turns load-more on, a shorter page turns it off, and a page larger than 20
	 * matches no branch and leaves the list unchanged. For example, if load-more asks for page 3
	 * and gets 0 rows, the old list stays, pull-up is disabled and pageCount stays 3.
	 */
	protected void refreshHand(Message msg) {
		switch (msg.what) {
		case 0: {
			stopProgressBar();
			ArrayList<ReplayMSG> replayLists = (ArrayList<ReplayMSG>) msg.obj;
			if (replayLists == null) {
				showToast(R.string.webdataerror);
				stopNotifySign();
				break;
			}
			int size = replayLists.size();
			// An empty page does not clear the list, even on refresh, so rows shown earlier
			// remain.
			if (size == 0) {
				infoListView.setPullLoadEnable(false);
				stopNotifySign();
			} else if (size < 20) {
				refreshAdapter(replayLists);
				infoListView.setPullLoadEnable(false);
			} else if (size == 20) {
				infoListView.setPullLoadEnable(true);
				refreshAdapter(replayLists);
			}
			break;
		}
		case 1:
			stopProgressBar();
			stopNotifySign();
			showToast(R.string.webdataerror);
			// Only load-more raised the page number, so only a failed load-more takes it back; a
			// failed refresh is already on page 1.
			if (isOnload) {
				pageCount--; // the next load-more asks for the same page again
			}
			if (replayList.size() == 0) {
				reClickLoadingText.setVisibility(View.VISIBLE);
			}
			showToast(R.string.webdataerror);
			break;
		}
	}

	// 更新相关的数据
	private void refreshAdapter(ArrayList<ReplayMSG> replayLists) {
		if (isOnload) {
			replayList.addAll(replayLists);
			stopNotifySign();
			replayAdapter.setReplayMsg(replayList);
			replayAdapter.notifyDataSetChanged();
		} else {
			replayList.clear();
			replayList.addAll(replayLists);
			onLoad2Data();
			replayAdapter.setReplayMsg(replayLists);
			replayAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * onResume follows onRestart, and both clear the flag after showing the toast, so coming back
	 * shows it once.
	 */
	protected void onRestart() {
		super.onRestart();
		if (GlobleData.ISSUCCESSREPORT) {
			StoutUtils.showToast(ReplayActivity.this, R.string.repalysuccess);
			GlobleData.ISSUCCESSREPORT = false;
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		if (GlobleData.ISSUCCESSREPORT) {
			StoutUtils.showToast(ReplayActivity.this, R.string.repalysuccess);
			GlobleData.ISSUCCESSREPORT = false;
		}
	}

	// 停止进度条
	private void stopProgressBar() {
		if (dialogBar.getVisibility() == View.VISIBLE) {
			dialogBar.setVisibility(View.GONE);
		}
	}

	//显示吐司
	private void showToast(int resId) {
		StoutUtils.showToast(this, resId);
	}

	// 刷新当前的页面
	private void onLoad2Data() {
		stopNotifySign();
		CommonUtil.setRefrshDate(infoListView);
	}

	// 停止相关的刷新的标志符
	private void stopNotifySign() {
		if (infoListView != null) {
			infoListView.stopRefresh();
			infoListView.stopLoadMore();
		}
	}

	// 用户两次按后退结束当前的activity
	private long exitTime = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Example: a press at t=10000 records 10000; a second press at 11500 is 1500 ms later
			// and calls exit, while one at 12500 only shows the hint again. Back is consumed
			// either way, so it never reaches the default handling.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				StoutUtils.showToast(this, R.string.clickagain);
				exitTime = System.currentTimeMillis();
			} else {
				Config.COUNT=0;
				GlobleData.getInstance().exit();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// 显示回复/查看个人信息的弹窗
	private void showDialog(final String userId,final String replayId,final String fragmentID) {
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		View dialogView = layoutInflater.inflate(R.layout.replaydialog, null);
		// A fresh copy of this screen's layout is passed to makePopupWindow together with the full
		// display size and the dimension-based popup height.
		View view = layoutInflater.inflate(R.layout.msg, null);
		Display display = this.getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		Resources res = getResources();
		int dialogHeight = res
				.getDimensionPixelSize(R.dimen.page_window_height2);
		final PopupWindow window = StoutUtils.makePopupWindow(ReplayActivity.this, true,
				view, dialogView, width, dialogHeight, height);
		TextView repaly = (TextView) dialogView.findViewById(R.id.replayId);
		TextView info = (TextView) dialogView.findViewById(R.id.infoId);
		TextView cancel = (TextView) dialogView.findViewById(R.id.cancelId);
		repaly.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent replay = new Intent(ReplayActivity.this, ReportContentActivity.class);
				replay.putExtra(Constant.CONTENT, Constant.REPLAYMESSAGE);
				replay.putExtra("fragmentID", fragmentID);
				replay.putExtra("replayId", replayId);
				ReplayActivity.this.startActivity(replay);
				// Each option dismisses the popup after it starts its screen; cancel only
				// dismisses it.
				window.dismiss();
			}
		});
		info.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ReplayActivity.this,
						PersonalCenterActivity.class);
				intent.putExtra("useId", userId);
				startActivity(intent);
				window.dismiss();
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				window.dismiss();
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch event that reaches the activity comes here, not only taps. It retries only
		// while the retry text shows, which the first event hides. When nothing has loaded yet, it
		// restarts from page 1.
		if (reClickLoadingText.getVisibility() == View.VISIBLE) {
			if (replayList != null && replayList.size() == 0) {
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
			if (replayList != null && replayList.size() == 0) {
				pageCount = 1;
			}
			showProgress();
			reClickLoadingText.setVisibility(View.GONE);
			requestMsg2Web(pageCount);
			break;
		}
	}
}
