/*
 * Lists the members of one group in a pull-to-refresh list, 20 rows per page. onCreate reads the
 * login token from the "userInfo" preferences. setParamValue then reads the GroupID extra and, if
 * the device is online, queues the first request on the shared thread pool. Worker threads build
 * the JSON request, post it to Groups.aspx, parse the reply through JsonParserUtil and send what
 * 0, 1 or 2 to handler, so all list and view changes happen in refreshHand on the main thread.
 * onRefresh and onLoadMore use the same worker path, with pageCount reset or advanced. Tapping a
 * member opens PersonalCenterActivity with that user's id.
 */
package com.obbetix.tongshijian.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obbetix.tongshijian.adapter.FansAdapter;
import com.obbetix.tongshijian.config.GlobleData;
import com.obbetix.tongshijian.domian.FansEnttiy;
import com.obbetix.tongshijian.interf.ParseCallBack;
import com.obbetix.tongshijian.util.CommonUtil;
import com.obbetix.tongshijian.util.HttpUtil;
import com.obbetix.tongshijian.util.JsonParserUtil;
import com.obbetix.tongshijian.util.StoutUtils;
import com.obbetix.tongshijian.util.ThreadPoolManager;
import com.obbetix.tongshijian.widget.PersonalInfoListView;
import com.obbetix.tongshijian.widget.PersonalInfoListView.IXListViewListener;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * 群组成员列表
 */
public class GroupMemberActivity extends Activity implements IXListViewListener,
		OnItemClickListener, OnClickListener {

	private PersonalInfoListView infoListView;

	private FansAdapter adapter;
	/**
	 * Tells refreshAdapter whether the adapter shows the accumulated fans list (true) or only the
	 * latest batch (false); it is true for the first load and for load-more, and false after
	 * onRefresh.
	 */
	private boolean isOnload = false;
	/**
	 * Rows gathered across pages; onRefresh clears it.
	 */
	private ArrayList<FansEnttiy> fans = new ArrayList<FansEnttiy>();
	/**
	 * Page to request next: 1 for the first page, raised by onLoadMore and lowered again when a
	 * load-more fails.
	 */
	private int pageCount;
	private ThreadPoolManager manager;

	/**
	 * Mode saved by getFansUrl on the first request and passed to each later page request.
	 */
	private int SWITHACTIVITY;

	private TextView titleText;
	private ImageButton back;
	private ProgressBar dialogBar;
	/**
	 * Parsed from the "GroupID" string extra and inserted into every request.
	 */
	private int GroupID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GlobleData.getInstance().addActivity(this);
		setContentView(R.layout.fansui);

		SharedPreferences preferences = getSharedPreferences("userInfo",
				Context.MODE_PRIVATE);
		// Null when no token was saved; string concatenation then writes it into the request as
		// the text null.
		token = preferences.getString("token", null);
		setParamValue();
	}

	private String token;

	/**
	 * Must run after setContentView, because it looks up the list, title, back button and progress
	 * bar.
	 */
	private void setParamValue() {
		pageCount = 1;
		showProgress();
		titleText = (TextView) findViewById(R.id.topTextContentId);
		infoListView = (PersonalInfoListView) findViewById(R.id.defListViewId);
		infoListView.setXListViewListener(this);
		infoListView.setOnItemClickListener(this);
		infoListView.setPullLoadEnable(false);

		adapter = new FansAdapter(this, infoListView);
		infoListView.setAdapter(adapter);
		manager = ThreadPoolManager.getInstance();

		back = (ImageButton) findViewById(R.id.imgBtnFunction1Id);
		back.setOnClickListener(this);
		back.setVisibility(View.VISIBLE);
		back.setBackgroundResource(R.drawable.tab_back_selector);

		Intent intent = getIntent();
		if (intent != null) {
			// parseInt throws NumberFormatException if the extra is missing or not a number, and
			// nothing here catches it.
			GroupID = Integer.parseInt(intent.getStringExtra("GroupID"));
			// Defaults to 0 when the extra is absent; getFansUrl keeps it in SWITHACTIVITY.
			int SWITCH = intent.getIntExtra("frompersonalcenteractivity", 0);
			titleText.setText("群组成员");
			boolean isNetFlag = HttpUtil.checkReqestNetworkState(this);
			if (isNetFlag) {
				// The first load counts as onload, so refreshAdapter appends to fans and shows the
				// whole list.
				isOnload = true;
				requestWeb(SWITCH, token);
			} else {
				stopNotifySign();
				showToast(R.string.checknetstate);
			}
		}
	}

	private void showProgress() {
		dialogBar = (ProgressBar) findViewById(R.id.progressbarId);
		dialogBar.setVisibility(View.VISIBLE);

	}

	/**
	 * Queues the first-page request on ThreadPoolManager's pool instead of running it on the main
	 * thread.
	 */
	private void requestWeb(final int mode, final String token) {
		manager.addTask(new Runnable() {
			
			@Override
			public void run() {
				requestFansList(mode, token);
			}
		});
	}

	/**
	 * Posts what 0 with the parsed list, which may be null. Posts 1 on an I/O failure and 2 on bad
	 * JSON or any other exception.
	 */
	protected void requestFansList(int mode, String token) {
		try {
			String fansContent = getFansUrl(mode, token);
			String result = HttpUtil.SendRequest(this, fansContent,"Groups.aspx");
			JsonParserUtil.parseFans(result,new ParseCallBack<ArrayList<FansEnttiy>>() {
				
				@Override
				public void parseJson( ArrayList<FansEnttiy> fansList) {
					Message msg = Message.obtain();
					msg.obj = fansList;
					msg.what = 0;
					handler.sendMessage(msg);
					
				}
			});
		} catch (IOException e) {
			handler.sendEmptyMessage(1);
			e.printStackTrace();
		} catch (JSONException e) {
			handler.sendEmptyMessage(2);
			e.printStackTrace();
		} catch (Exception e) {
			handler.sendEmptyMessage(2);
			e.printStackTrace();
		}
	}

	/**
	 * Same flow as requestFansList, but the request carries pagesize and pagenum; onRefresh and
	 * onLoadMore use it.
	 */
	private void requestMore2Web(int SWITHACTIVITY, int pageCount, String token) {
		try {
			String jsonlistContent = getListViewPageUrl(SWITHACTIVITY,
					pageCount, token);
			String result = HttpUtil.SendRequest(this, jsonlistContent, "Groups.aspx");
			JsonParserUtil.parseFans(result, new ParseCallBack<ArrayList<FansEnttiy>>() {
				
				@Override
				public void parseJson(ArrayList<FansEnttiy> fansList) {
					Message msg = Message.obtain();
					msg.obj = fansList;
					msg.what = 0;
					handler.sendMessage(msg);
				}
			});
	
		} catch (IOException e) {
			handler.sendEmptyMessage(1);
			e.printStackTrace();
		} catch (JSONException e) {
			handler.sendEmptyMessage(2);
			e.printStackTrace();
		} catch (Exception e) {
			handler.sendEmptyMessage(2);
			e.printStackTrace();
		}
	}

	/**
	 * Example: GroupID 7 and token abc give
	 * {"source":"android","transaction":"groupuser","groupid":"7","token":"abc"}, with no paging
	 * fields.
	 */
	private String getFansUrl(int SWITCH, String token) {
		SWITHACTIVITY = SWITCH;
		return "{\"source\":\"android\",\"transaction\":\"groupuser\",\"groupid\":\""
				+ GroupID
				+ "\",\"token\":\""
				+ token
				+ "\"}";
	}

	/**
	 * Example: pageCount 2 appends "pagesize":"20","pagenum":"2"; the fixed size 20 matches the
	 * size checks in refreshHand.
	 */
	private String getListViewPageUrl(int SWITCH, int pageCount, String token) {
		return "{\"source\":\"android\",\"transaction\":\"groupuser\",\"groupid\":\""
				+ GroupID
				+ "\",\"token\":\""
				+ token
				+ "\",\"pagesize\":\"20\",\"pagenum\":\"" + pageCount + "\"}";
	}

	/**
	 * Field-initialised on the main thread, so refreshHand always runs there.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			refreshHand(msg);
		};
	};

	protected void refreshHand(Message msg) {
		switch (msg.what) {
		case 0:
			stopProgressBar();
			// obj is the list handed to parseJson; null means the parser produced no list.
			ArrayList<FansEnttiy> loadFansLists = (ArrayList<FansEnttiy>) msg.obj;
			if (loadFansLists == null) {
				showToast(R.string.webdataerror);
				stopNotifySign();
				return;
			}
			int size = loadFansLists.size();
			// Fewer than 20 rows marks the last page, so load-more is switched off and the footer
			// removed; exactly 20 leaves load-more on.
			if (size < 20) {
				refreshAdapter(loadFansLists);
				infoListView.setPullLoadEnable(false);
				infoListView.removeFoot();
			} else if (size == 20) {
				infoListView.setPullLoadEnable(true);
				refreshAdapter(loadFansLists);
			}
			break;
		case 1:
		// What 1 is an I/O failure and 2 a JSON or other failure; both are handled the same way.
		case 2:
			stopProgressBar();
			stopNotifySign();
			// A failed load-more asks for the same page again next time.
			if (pageCount > 1) {
				pageCount--;
			}
			showToast(R.string.webdataerror);
			break;
		}
	}

	private void refreshAdapter(ArrayList<FansEnttiy> loadFansLists) {
		// Appends first, so fans holds every row loaded since the last refresh.
		fans.addAll(loadFansLists);
		if (isOnload) {
			stopNotifySign();
			adapter.setFansList(fans);
			adapter.notifyDataSetChanged();
		} else {
			onLoad2Data();
			adapter.setFansList(loadFansLists);
			adapter.notifyDataSetChanged();
		}
	}

	private void showToast(int messageId) {
		StoutUtils.showToast(this,messageId);		
	}

	private void stopProgressBar() {
		if (dialogBar != null) {
			dialogBar.setVisibility(View.GONE);
		}
	}

	@Override
	public void onRefresh() {
		boolean isNetFlag = HttpUtil.checkReqestNetworkState(this);
		if (isNetFlag) {
			// False makes the next refreshAdapter take the refresh branch.
			isOnload = false;
			pageCount = 1;
			fans.clear();
			// The adapter may show fans itself, so it learns of the clear at once.
			adapter.notifyDataSetChanged();
			manager.addTask(new Runnable() {

				@Override
				public void run() {
					requestMore2Web(SWITHACTIVITY, pageCount, token);
				}
			});
		} else {
			stopNotifySign();
			showToast(R.string.checknetstate);
		}
	}

	@Override
	public void onLoadMore() {
		boolean isNetFlag = HttpUtil.checkReqestNetworkState(this);
		if (isNetFlag) {
			// Raised before the task is queued, and the task reads pageCount when it runs.
			// Example: from 1 the pool asks for page 2, and if that fails refreshHand brings
			// pageCount back to 1.
			pageCount++;
			isOnload = true;
			manager.addTask(new Runnable() {

				@Override
				public void run() {
					requestMore2Web(SWITHACTIVITY, pageCount, token);
				}
			});
		} else {
			stopNotifySign();
			showToast(R.string.checknetstate);
		}
	}

	/**
	 * Ends both the pull-down and the load-more indicators; it does nothing if the list has not
	 * been found yet.
	 */
	private void stopNotifySign() {
		if (infoListView != null) {
			infoListView.stopRefresh();
			infoListView.stopLoadMore();
		}
	}

	private void onLoad2Data() {
		stopNotifySign();
		// 刷新完成后，设置刷新时间
		CommonUtil.setRefrshDate(infoListView);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		pageCount = 1;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		invokeItemClick(parent, position);

	}

	private void invokeItemClick(AdapterView<?> parent, int position) {
		// Looks the row up through the list view's own adapter; a null item shows an error toast
		// instead of opening a page.
		FansEnttiy enttiy = (FansEnttiy) parent.getAdapter().getItem(position);
		if (enttiy != null) {
			String userId = enttiy.getUserId();
			Intent intent = new Intent();
			intent.setClass(this, PersonalCenterActivity.class);
			// Passes the member's id under the key "useId".
			intent.putExtra("useId", userId);
			startActivity(intent);
		} else {
			showToast(R.string.errorparam);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgBtnFunction1Id:
			finish();
			break;
		}

	}

}
