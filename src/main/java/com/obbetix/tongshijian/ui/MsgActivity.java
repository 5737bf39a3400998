/*
 * Shows a paged list of messages fetched from the server and opens a detail screen when one is
 * tapped. A request starts from onStart, pull-to-refresh, load-more, restart, a reload tap or a
 * tap on the empty screen. requestMsg2Web checks the network and hands requestListMsgData to the
 * thread pool, which builds the request from the stored token and page, sends it to Message.aspx
 * and posts the parsed list or a failure code to handler. On the main thread, refreshHand either
 * appends the page or replaces the list, and turns load-more on or off by page size. pageCount and
 * isOnload are shared by all these paths and must be set before requestMsg2Web is called.
 */
package com.obbetix.tongshijian.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obbetix.tongshijian.adapter.MsgAdapter;
import com.obbetix.tongshijian.config.Config;
import com.obbetix.tongshijian.config.GlobleData;
import com.obbetix.tongshijian.domian.MsgEntity;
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
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class MsgActivity extends Activity implements PersonalInfoListView.IXListViewListener,
		View.OnClickListener, AdapterView.OnItemClickListener {
	private PersonalInfoListView infoListView;// 列表对象
	/**
	 * Shared with the adapter and emptied before each refresh, load-more or restart request.
	 */
	private Map<Integer, Spannable> strMaps;
	private ProgressBar dialogBar;
	private String token;// 标识符
	/**
	 * Page to request, starting at 1.
	 */
	private int pageCount;
	private MsgAdapter adapter;
	private TextView reClickLoadingText;// 重新加载按钮
	private ThreadPoolManager manager;// 线程池管理类
	private long exitTime = 0;// 标识退出时间
	/**
	 * Every message currently shown; a refresh replaces its contents and a load-more appends to
	 * them.
	 */
	private ArrayList<MsgEntity> msgLists = new ArrayList<MsgEntity>();// 消息列表
	/**
	 * True while the pending request is a load-more, false after refresh or restart; it decides
	 * whether results append or replace and whether pageCount is rolled back.
	 */
	private boolean isOnload;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Registered with GlobleData, whose exit() is called on the second back press in
		// onKeyDown.
		GlobleData.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msg);
		// The spinner stays until a response, a failure or a missing network hides it.
		showProgress();
		initWidget();
	}

	/**
	 * 控件初始化
	 */
	private void initWidget() {
		pageCount = 1;
		manager = ThreadPoolManager.getInstance();
		// The token is read from the private userInfo preferences and is null if none was stored;
		// it goes into every request body.
		SharedPreferences sharedPreferences = getSharedPreferences("userInfo",
				Context.MODE_PRIVATE);
		reClickLoadingText = (TextView) findViewById(R.id.reclickLoadingId);
		reClickLoadingText.setOnClickListener(this);
		// 设置
		token = sharedPreferences.getString("token", null);
		// 初始化列表view
		infoListView = (PersonalInfoListView) findViewById(R.id.defListViewId);
		infoListView.setXListViewListener(this);
		// Load-more stays off until a page of exactly 20 items arrives.
		infoListView.setPullLoadEnable(false);
		infoListView.setOnItemClickListener(this);
		strMaps = new HashMap<Integer, Spannable>();
		// The adapter receives handler, the thread pool and strMaps, so it shares them with this
		// activity.
		adapter = new MsgAdapter(this, handler, manager,strMaps);
		infoListView.setAdapter(adapter);
	}

	@Override
	protected void onStart() {
		// Requests pageCount each time the activity becomes visible; on first launch it is 1 from
		// initWidget.
		super.onStart();
		// 发送请求，检查网络
		requestMsg2Web(pageCount);

	}

	/**
	 * 检查网络，发送请求
	 * 
	 * @param page
	 *            当前页数
	 */
	private void requestMsg2Web(final int page) {
		boolean isNetFlag = HttpUtil.checkReqestNetworkState(this);
		if (isNetFlag) {
			// The list is cleared only when page 1 is actually requested (load-more appends); when
			// offline it is kept, so the reload button appears only if it was already empty.
			if (page == 1) {
				msgLists.clear();
			}
			// The network call runs as a pool task; page is final, so the task uses the value
			// passed here even if pageCount changes later.
			manager.addTask(new Runnable() {

				@Override
				public void run() {
					requestListMsgData(page);
				}
			});
		} else {
			// A load-more that is not sent gives its page back.
			if (isOnload) {
				pageCount--;
			}
			stopNotifySign();
			// 没有开启网络
			showToast(R.string.checknetstate);
			if (msgLists.size() == 0) {
				reClickLoadingText.setVisibility(View.VISIBLE);
			}
			// 网络不通也要结束进度条，否则一直转
			stopProgressBar();
		}
	}

	/**
	 * 发送webService请求
	 * 
	 * @param pageCount
	 *            页数
	 */
	private void requestListMsgData(final int pageCount) {
		// Any failure in building, sending or parsing posts what 1, so the main thread rolls back
		// a load-more and shows an error.
		try {
			// 获取请求的json数据
			String msgContent = UrlUtils.getRequestMsgJson(token, pageCount);
			// 联网获取消息数据
			String result = HttpUtil.SendRequest(this, msgContent,
					"Message.aspx");

			// 通过json解析器，反序列化成消息对象列表
			JsonParserUtil.parseMsgData(result,
					new ParseCallBack<ArrayList<MsgEntity>>() {

						@Override
						public void parseJson(ArrayList<MsgEntity> t) {
							// The parsed list travels as what 0 in obj; refreshHand treats a null
							// list as bad server data.
							Message msg = Message.obtain();
							msg.obj = t;
							msg.what = 0;// 请求服务器成功数据
							handler.sendMessage(msg);// 发送消息
						}
					});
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

	/**
	 * 显示进度条
	 */
	private void showProgress() {
		if (dialogBar == null) {
			dialogBar = (ProgressBar) findViewById(R.id.progressbarId);
		}
		dialogBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		skipMsgDetail(parent, position);
	}

	/**
	 * 
	 * @param parent
	 *            控件对象
	 * @param position
	 *            索引
	 */
	private void skipMsgDetail(AdapterView<?> parent, int position) {
		// 获取消息按钮对应的对象实例
		MsgEntity entity = (MsgEntity) parent.getAdapter().getItem(position);
		// If getItem gives null, a toast shows instead of opening the detail screen.
		if (entity != null) {
			String useId = entity.getUserId();
			String useName = entity.getUserName();
			Intent skipIntent = new Intent();
			skipIntent.setClass(this, MsgDetialActivity.class);
			// The detail screen reads these two extras under the keys useId and useName.
			skipIntent.putExtra("useId", useId);
			skipIntent.putExtra("useName", useName);
			startActivity(skipIntent);
		} else {
			showToast(R.string.errorparam);
		}
	}

	@Override
	public void onRefresh() {
		// Page 1 with isOnload false makes the result replace the list instead of appending to it.
		isOnload = false;
		pageCount = 1;
		strMaps.clear();
		requestMsg2Web(pageCount);
	}

	@Override
	public void onLoadMore() {
		// The page number is advanced before the request, so the new value is the page fetched;
		// a failure or no network takes it back.
		pageCount++;
		// Example: on page 1, a load-more requests page 2; if it fails, pageCount drops back to 1.
		isOnload = true;
		strMaps.clear();
		requestMsg2Web(pageCount);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Same reset as onRefresh, without the pull gesture.
		pageCount = 1;
		isOnload = false;
		strMaps.clear();
		requestMsg2Web(pageCount);
	}

	// 使用Handler机制,接收消息，并且更新主界面，这部分运行在主线程
	Handler handler = new Handler() {
		// The no-argument Handler binds to the thread creating the activity, the main thread, so
		// refreshHand may update views.
		public void handleMessage(android.os.Message msg) {
			refreshHand(msg);
		};
	};

	/**
	 * 主线程更新主界面
	 * 
	 * @param msg
	 *            消息
	 */
	@SuppressWarnings("unchecked")
	protected void refreshHand(Message msg) {
		switch (msg.what) {
		case 0:// 子线程才用Handler机制，接从服务器解析获得的数据
			stopProgressBar();
			ArrayList<MsgEntity> loadMsgLists = (ArrayList<MsgEntity>) msg.obj;
			// A null list means the server answer held no usable data; only the indicators stop,
			// and the shown list stays.
			if (loadMsgLists == null) {
				showToast(R.string.webdataerror);
				stopNotifySign();
			} else {// 获取到最新数据
				// Any usable response hides the reload button, even an empty page.
				reClickLoadingText.setVisibility(View.GONE);
				int size = loadMsgLists.size();
				// A page holds 20 items. An empty page disables load-more and is shown like any
				// other (a refresh empties the list), a short page is shown as the last one, and
				// only a full page of exactly 20 turns load-more on.
				if (size == 0) {
					refreshAdapter(loadMsgLists);
					infoListView.setPullLoadEnable(false);
				} else if (size < 20) {
					// 默认的每页大小为20,少于20条，则说明没有更多数据了,则不可加载更多
					refreshAdapter(loadMsgLists);
					infoListView.setPullLoadEnable(false);
				} else if (size == 20) {
					infoListView.setPullLoadEnable(true);
					refreshAdapter(loadMsgLists);
				}
			}
			break;
		case 1:
			// A failed load-more gives its page back, so the next one asks for it again.
			if (isOnload) {
				pageCount--;
			}
			stopProgressBar();
			stopNotifySign();
			showToast(R.string.webdataerror);
			if (msgLists.size() == 0) {
				reClickLoadingText.setVisibility(View.VISIBLE);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * On load-more, the page is appended to msgLists and the adapter gets msgLists. Otherwise, the
	 * refresh header is closed with a new date, msgLists is refilled with the page, and the
	 * adapter gets the page list itself.
	 */
	private void refreshAdapter(ArrayList<MsgEntity> loadMsgLists) {
		if (isOnload) {
			msgLists.addAll(loadMsgLists);
			stopNotifySign();
			adapter.setMsgList(msgLists);
			adapter.notifyDataSetChanged();
		} else {
			// 重新加载数据
			onLoad2Data();
			msgLists.clear();
			msgLists.addAll(loadMsgLists);
			adapter.setMsgList(loadMsgLists);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 关闭进度条显示
	 */
	private void stopProgressBar() {
		// The visibility check makes repeated calls harmless.
		if (dialogBar != null) {
			if (dialogBar.getVisibility() == View.VISIBLE) {
				dialogBar.setVisibility(View.GONE);
			}
		}
	}

	private void showToast(int resId) {
		StoutUtils.showToast(this, resId);
	}

	/**
	 * 完成加载数据，断掉通知
	 */
	private void onLoad2Data() {
		stopNotifySign();
		CommonUtil.setRefrshDate(infoListView);
	}

	/**
	 * 停止通知标志
	 */
	private void stopNotifySign() {
		// Both indicators are stopped, because either a refresh or a load-more may be running.
		if (infoListView != null) {
			// 通知加载完毕
			infoListView.stopRefresh();
			infoListView.stopLoadMore();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			// Example: the first press always shows the toast, since exitTime starts at 0; a
			// second press within 2000 ms exits, and a later one shows the toast again and
			// restarts the window.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				StoutUtils.showToast(this, R.string.clickagain);
				exitTime = System.currentTimeMillis();
			} else {
				// 退出时必须清零
				Config.COUNT = 0;
				// Config.COUNT is reset first, then every activity registered with GlobleData is
				// closed.
				GlobleData.getInstance().exit();
			}
			// Back is always consumed here, so the default finish never runs.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 如果消息列表里无消息，又点击空白页面，则可再次更新数据
		if (event.getAction() == MotionEvent.ACTION_UP && msgLists != null && msgLists.size() == 0) {
			// Tapping blank space while no messages are shown starts over from page 1 with the
			// spinner showing.
			pageCount = 1;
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
			// 如果消息列表里无消息，又点击重新加载，则可再次更新数据
			if (msgLists != null && msgLists.size() == 0) {
				// The page resets to 1 only when the list is empty; otherwise the current
				// pageCount is requested again.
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
