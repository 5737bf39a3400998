/*
 * Fetches pages of document or question entries from the server and adds them to a list that can
 * pull for more. request2Web checks the network and queues requestListRequestData on the shared
 * thread pool. refreshHand then builds the list view the first time a page succeeds and appends
 * each page to entitieLists. pageCount holds the last page requested: onLoadMore raises it and a
 * failed request lowers it again. While nothing is loaded, the retry text or a touch on the
 * activity starts again from page 1. The home button finishes every activity registered in
 * GlobleData.multyActivitys.
 */
package com.obbetix.tongshijian.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obbetix.tongshijian.adapter.QuesttionAdapter;
import com.obbetix.tongshijian.config.GlobleData;
import com.obbetix.tongshijian.domian.PersonalMyFragmentEntity;
import com.obbetix.tongshijian.interf.ParseCallBack;
import com.obbetix.tongshijian.util.Constant;
import com.obbetix.tongshijian.util.HttpUtil;
import com.obbetix.tongshijian.util.JsonParserUtil;
import com.obbetix.tongshijian.util.StoutUtils;
import com.obbetix.tongshijian.util.ThreadPoolManager;
import com.obbetix.tongshijian.util.UrlUtils;
import com.obbetix.tongshijian.widget.AnswerListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows either the document list or the question list, chosen by the "forwardAnswersActivity"
 * extra. Pages load on the thread pool and come back through handler: what 0 is a parsed page, 1 a
 * request failure, Constant.NET_FAILED no network.
 */
public class AnswersActivity extends Activity implements View.OnClickListener ,View.OnTouchListener,AnswerListView.IXListViewListener, AdapterView.OnItemClickListener{
	private QuesttionAdapter questtionAdapter;
	private AnswerListView infoListView;
	private RelativeLayout disLayout;
	private View headEdit;
	private AutoCompleteTextView completeTextView;
	/**
	 * Page number of the latest request; starts at 1, is raised by onLoadMore and is lowered by a
	 * failed request only while above 1.
	 */
	private int pageCount;
	/**
	 * All entries loaded so far across pages; when it is empty, the retry text is shown and a
	 * touch on the activity retries.
	 */
	private ArrayList<PersonalMyFragmentEntity> entitieLists = new ArrayList<PersonalMyFragmentEntity>();
	private ProgressBar dialogBar;
	private ProgressBar loadingBar;
	private TextView reClickLoadingText;
	private String token;
	/**
	 * False until the first parsed page arrives; refreshHand uses it to set up the list view,
	 * header and adapter once.
	 */
	private boolean isFirstInit;
	private ImageButton topImg;
	private boolean isFromDocument;
	private ThreadPoolManager manager;
	/**
	 * Set to true on the pool thread before the first request and never cleared; the search click
	 * hides disLayout only once it is true and entries exist.
	 */
	private boolean isVauleNotNull;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Registered so that the home button of any listed activity can finish this one; onDestroy
		// removes it again.
		GlobleData.multyActivitys.add(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.answers);
		initWidget();
	}
	private void initWidget() {
		pageCount = 1;
		// Both progress bars stay up until the first response; onTouchEvent treats a visible
		// dialogBar as a load still running.
		showProgress();
		showLoadingProgress();
		ImageButton backImg = (ImageButton) findViewById(R.id.imgBtnFunction1Id);
		backImg.setBackgroundResource(R.drawable.tab_back_selector);
		backImg.setVisibility(View.VISIBLE);
		backImg.setOnClickListener(this);
		ImageButton homeImg = (ImageButton) findViewById(R.id.imgBtnFunction2Id);
		homeImg.setBackgroundResource(R.drawable.tab_homeselector_selector);
		homeImg.setVisibility(View.VISIBLE);
		homeImg.setOnClickListener(this);
		reClickLoadingText = (TextView) findViewById(R.id.reclickLoadingId);
		reClickLoadingText.setOnClickListener(this);
		topImg = (ImageButton) findViewById(R.id.click2TopImgId);
		topImg.setOnClickListener(this);
		Intent intent = getIntent();
		// Without the extra, isFromDocument stays false and the question list is shown.
		if (intent!=null) {
			isFromDocument = intent.getBooleanExtra("forwardAnswersActivity", false);
		}
		disLayout = (RelativeLayout) findViewById(R.id.answerRelativeTopId);
		TextView titleText = (TextView) findViewById(R.id.topTextContentId);
		if (isFromDocument) {
			titleText.setText(R.string.documentcenter);
		} else {
			titleText.setText(R.string.answercenter);
		}
		SharedPreferences preferences = getSharedPreferences("userInfo", MODE_PRIVATE);
		// The token may be null if none was stored; it goes unchanged into every page request.
		token = preferences.getString("token", null);
		manager = ThreadPoolManager.getInstance();
		request2Web(1, isFromDocument);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// skipActivity hides disLayout before opening search, so it is shown again on return.
		disLayout.setVisibility(View.VISIBLE);
	}
	private void request2Web(final int pageCounts, final boolean isFromDocument) {
		// With no network nothing is queued: load-more is stopped, NET_FAILED posts a toast, and
		// the retry text appears only if nothing is loaded yet.
		boolean isNetFlag = HttpUtil.checkReqestNetworkState(this);
		if (isNetFlag) {
			manager.addTask(new Runnable() {
				public void run() {
					isVauleNotNull = true;
					requestListRequestData(pageCounts, isFromDocument);
				}

			});
		} else {
			stopNotifySign();
			handler.sendEmptyMessage(Constant.NET_FAILED);
			if (entitieLists.size() == 0) {
				reClickLoadingText.setVisibility(View.VISIBLE);
			}
		}
	}
	/**
	 * Runs on a pool thread and sends the same JSON body, built from the token and page number, to
	 * Documents.aspx or Questions.aspx. The parsed list goes back as a what-0 message, and any
	 * exception from sending or parsing becomes what 1, so both are handled on the UI thread.
	 */
	protected void requestListRequestData(int pageCounts, boolean isFromDocument) {
		try {
			String requestJson = UrlUtils.getDocumentJson(token, pageCounts);
			String result;
			if (isFromDocument) {
				result = HttpUtil.SendRequest(this, requestJson, "Documents.aspx");
			} else {
				result = HttpUtil.SendRequest(this, requestJson, "Questions.aspx");
			}
			JsonParserUtil.parseRequestCenter(result, new ParseCallBack<ArrayList<PersonalMyFragmentEntity>>() {
				public void parseJson(ArrayList<PersonalMyFragmentEntity> t) {
					Message msg = Message.obtain();
					msg.obj = t;
					msg.what = 0;
					handler.sendMessage(msg);
				}
			});
		} catch (Exception e) {
			handler.sendEmptyMessage(1);
		}
	}
	private void showLoadingProgress() {
		loadingBar = (ProgressBar) findViewById(R.id.showprogressbarId);
		loadingBar.setVisibility(View.VISIBLE);
	}
	private void showProgress() {
		dialogBar = (ProgressBar) findViewById(R.id.progressbarId);
		dialogBar.setVisibility(View.VISIBLE);
	}
	private void showToast(int resId) {
		StoutUtils.showToast(this, resId);
	}
	/**
	 * Hiding dialogBar also tells onTouchEvent that no load is in progress.
	 */
	private void stopProgressBar() {
		if (dialogBar != null && dialogBar.getVisibility() == View.VISIBLE) {
			dialogBar.setVisibility(View.GONE);
		}
	}
	private void stopLoadingProgressBar() {
		if (loadingBar != null && loadingBar.getVisibility() == View.VISIBLE) {
			loadingBar.setVisibility(View.GONE);
		}
	}
	private void stopNotifySign() {
		if (infoListView != null) {
			infoListView.stopLoadMore();
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgBtnFunction1Id : 
			finish();
			break;
		case R.id.imgBtnFunction2Id : 
			skipMainActiivity();
			break;
		// Retry only works while nothing is loaded: it restarts at page 1 and shows both progress
		// bars again.
		case R.id.reclickLoadingId :
			if (entitieLists.size() == 0) {
				reClickLoadingText.setVisibility(View.GONE);
				showProgress();
				showLoadingProgress();
				request2Web(1, isFromDocument);
			}
			break;
		// The search field in the list header opens the search activity in the same document or
		// question mode.
		case R.id.answertAutoId :
			if (isVauleNotNull) {
				if (entitieLists != null && entitieLists.size()>0) {
					disLayout.setVisibility(View.GONE);
				}
			}
			skipActivity();
			break;
		case R.id.click2TopImgId :
			if (infoListView != null) {
				infoListView.setSelection(0);
			}
			break;
		default :
			break;
		}
	}
	/**
	 * Finishes every registered activity, this one included, empties the list and opens
	 * MainActivity.
	 */
	private void skipMainActiivity() {
		List<Activity> multyActivitys = GlobleData.multyActivitys;
		for (Activity activity : multyActivitys) {
			if (activity != null) {
				activity.finish();
			}
		}
		multyActivitys.clear();
		Intent intent = new Intent();
		intent.setClass(this,MainActivity.class);
		startActivity(intent);
	}
	/**
	 * Created with the activity on the UI thread, so messages sent from pool threads are handled
	 * there.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			refreshHand(msg);
		};
	};
	protected void refreshHand(Message msg) {
		switch (msg.what) {
		case 0:
			stopProgressBar();
			stopLoadingProgressBar();
			// The list view, search header and adapter are set up only on the first successful
			// page, so an earlier failure leaves infoListView null.
			if (!isFirstInit) {
				isFirstInit = true;
				infoListView = (AnswerListView) findViewById(R.id.defAnsListViewId);
				infoListView.setOnTouchListener(this);
				infoListView.setOnItemClickListener(this);
				infoListView.setXListViewListener(this);
				// Load-more stays off until a full page arrives.
				infoListView.setPullLoadEnable(false);
				headEdit = LayoutInflater.from(this).inflate(R.layout.answer_antotext, null);
				completeTextView = (AutoCompleteTextView) headEdit.findViewById(R.id.answertAutoId);
				completeTextView.setFocusable(false);
				completeTextView.setOnClickListener(this);
				infoListView.addHeaderView(headEdit);
			    questtionAdapter = new QuesttionAdapter(this, handler, isFromDocument);
				infoListView.setAdapter(questtionAdapter);
			}
			ArrayList<PersonalMyFragmentEntity> loadQuestLists = (ArrayList<PersonalMyFragmentEntity>) msg.obj;
			// A null list is reported as a data error and nothing is added; entries already shown
			// stay.
			if (loadQuestLists == null) {
				showToast(R.string.webdataerror);
				stopNotifySign();
				break;
			}
			setHeadViewVisiable(View.VISIBLE);
			int size = loadQuestLists.size();
			// An empty page stops paging by turning load-more off.
			if (size == 0) {
				infoListView.setPullLoadEnable(false);
				break;
			}
			reClickLoadingText.setVisibility(View.GONE);
			// 20 counts as a full page: a first page of 20 entries turns load-more on for page 2,
			// while a page of 7 is added and paging stops.
			if (size > 0 && size < 20) {
				refreshAdapter(loadQuestLists);
				infoListView.setPullLoadEnable(false);
				break;
			}
			if (size >= 20 ) {
				infoListView.setPullLoadEnable(true);
				refreshAdapter(loadQuestLists);
			} 
			break;
		case 1:
			stopProgressBar();
			stopLoadingProgressBar();
			stopNotifySign();
			// A failed load-more gives its page back, so the next pull asks for it again.
			if (pageCount > 1) {
				pageCount--;
			}
			showToast(R.string.webdataerror);
			if (entitieLists.size() == 0) {
				reClickLoadingText.setVisibility(View.VISIBLE);
			}
			break;
		// No-network path; load-more was already stopped in request2Web, so only the toast and the
		// first-page retry text remain.
		case Constant.NET_FAILED:
			stopProgressBar();
			stopLoadingProgressBar();
			showToast(R.string.checknetstate);
			if (entitieLists.size() == 0) {
				reClickLoadingText.setVisibility(View.VISIBLE);
			}
			break;
		default:
			break;
		}
	}
	/**
	 * Acts only on a header that is GONE, so a header already showing is left as it is.
	 */
	private void setHeadViewVisiable(int visible) {
		if (headEdit.getVisibility() == View.GONE) {
			headEdit.setVisibility(visible);
		}
	}
	
	/**
	 * Appends instead of replacing, so pages build up in entitieLists and the adapter gets the
	 * whole list each time.
	 */
	private void refreshAdapter(ArrayList<PersonalMyFragmentEntity> loadQuestLists) {
		if (loadQuestLists!=null && loadQuestLists.size() > 0) {
			entitieLists.addAll(loadQuestLists);
			stopNotifySign();
			questtionAdapter.setQuestList(entitieLists);
			questtionAdapter.notifyDataSetChanged();
		}
	}
	@Override
	public void onLoadMore() {
		boolean isNetFlag = HttpUtil.checkReqestNetworkState(this);
		if (isNetFlag) {
			pageCount++;
			// Posted to the UI thread because the no-network path in request2Web changes views.
			runOnUiThread(new Runnable() {
				public void run() {
					request2Web(pageCount, isFromDocument);
				}
			});
		} else {
			stopNotifySign();
			showToast(R.string.checknetstate);
		}
	}
	private void skipActivity() {
		// Hidden before leaving; onResume shows it again. Type 1 and the mode flag are passed to
		// the search activity.
		disLayout.setVisibility(View.GONE);
		Intent intent = new Intent();
		intent.putExtra("type", 1);
		intent.putExtra("forwardAnswersActivity", isFromDocument);
		intent.setClass(this, AllContactInfoSearchActivity.class);
		startActivity(intent);
	}
	@Override
	protected void onDestroy() {
		GlobleData.multyActivitys.remove(this);
		super.onDestroy();
	}
	@SuppressWarnings("unchecked")
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		skipContentTextActivity(parent, position);
	}
	private void skipContentTextActivity(AdapterView<?> parent, int position) {
		// The item is read through the list's own adapter so that positions count header rows; a
		// row with no entry returns null and is ignored.
		PersonalMyFragmentEntity entity = (PersonalMyFragmentEntity) parent.getAdapter().getItem(position);
		if (entity!=null) {
			Intent intent = new Intent();
			intent.putExtra("fragments", entity);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (isFromDocument) {
				intent.putExtra("intent", "document");
			} else {
				intent.putExtra("intent", "answers");
			}
			intent.setClass(this,ContentTextActivity.class);
			startActivity(intent);
		}
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Any down, move or up event on the list updates the back-to-top button; returning false
		// leaves the list's own scrolling handling untouched.
		if (MotionEvent.ACTION_MOVE == event.getAction() || event.getAction() == MotionEvent.ACTION_DOWN || MotionEvent.ACTION_UP == event.getAction()) {
			StoutUtils.setTopImgViewVisiable(View.VISIBLE,topImg, this, entitieLists, infoListView, handler);
		} 
		return false;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	        finish();
	        return true;
	    } else {
	    	return super.onKeyDown(keyCode, event);
	    }
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch that reaches the activity while nothing is loaded, nor loading, retries page 1.
		if (entitieLists!=null&& entitieLists.size() == 0 && dialogBar.getVisibility() != View.VISIBLE) {
			reClickLoadingText.setVisibility(View.GONE);
			showProgress();
			showLoadingProgress();
			request2Web(1, isFromDocument);
		}
		return super.onTouchEvent(event);
	}
}
