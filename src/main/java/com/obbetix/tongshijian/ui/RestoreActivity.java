/*
 * Shows the user's favorites list, fetched page by page from "Fragments.aspx" with the token
 * passed in the launching intent. Requests are queued on the shared ThreadPoolManager; the worker
 * parses the reply into a PersonalEntity and posts it as a Parcelable under "personalentity" with
 * what 0, or posts what 1 on an I/O or JSON failure. refreshHand then stops both progress bars and
 * the pull indicators and fills the adapter with the rows and the user names. Refresh and
 * load-more use the same scheme as the message list: page 1 replaces the list, and later pages are
 * appended.
 */
package com.obbetix.tongshijian.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obbetix.tongshijian.adapter.MyFragmentsAdapter;
import com.obbetix.tongshijian.domian.AllUserEntity;
import com.obbetix.tongshijian.domian.PersonalEntity;
import com.obbetix.tongshijian.domian.PersonalMyFragmentEntity;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收藏列表显示
 */
public class RestoreActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener, View.OnTouchListener,
		PersonalInfoListView.IXListViewListener {
	/**
	 * dialogBar is the full-screen loading bar; showBar is a second bar shown on every request,
	 * including refresh and load-more.
	 */
	private ProgressBar dialogBar;
	private ProgressBar showBar;
	private TextView reClickLoadingText;
	private MyFragmentsAdapter adapter;
	private PersonalInfoListView mListView;
	private boolean isOnload = false;
	private int pageCount;
	private String token;
	// 返回顶部的按钮
	private ImageButton topImg;

	/**
	 * The adapter is built on this same list, and refreshAdapter fills it in place.
	 */
	private ArrayList<PersonalMyFragmentEntity> fragList = new ArrayList<PersonalMyFragmentEntity>();
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			refreshHand(msg);
		}

	};
	private ThreadPoolManager manager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.restore);
		showProgress();
		showSendBar();
		initWidget();
	}

	// 控件初始化的方法
	private void initWidget() {
		pageCount = 1;
		TextView textView = (TextView) findViewById(R.id.topTextContentId);
		textView.setText(R.string.favorite);
		ImageButton backImg = (ImageButton) findViewById(R.id.imgBtnFunction1Id);
		backImg.setBackgroundResource(R.drawable.tab_back_selector);
		backImg.setVisibility(View.VISIBLE);
		backImg.setOnClickListener(this);
		manager = ThreadPoolManager.getInstance();

		topImg = (ImageButton) findViewById(R.id.click2TopImgId);
		topImg.setOnClickListener(this);
		reClickLoadingText = (TextView) findViewById(R.id.reclickLoadingId);
		reClickLoadingText.setOnClickListener(this);

		mListView = (PersonalInfoListView) findViewById(R.id.defListViewId);

		mListView.setOnTouchListener(this);
		mListView.setXListViewListener(this);
		mListView.setOnItemClickListener(this);
		mListView.setPullLoadEnable(false);

		adapter = new MyFragmentsAdapter(RestoreActivity.this, handler, true,
				mListView, fragList);
		mListView.setAdapter(adapter);

		Intent intent = getIntent();
		if (intent != null) {
			// A missing extra leaves token null, and the request still goes out with it.
			token = intent.getStringExtra("token");
			request2Web2GetData(token, pageCount);
		} else {
			StoutUtils.showToast(this, R.string.errorparam);
			reClickLoadingText.setVisibility(View.VISIBLE);
			stopNotifySign();
			stopProgressBar();
			stopSendProgressBar();
		}

	}

	// 从web端加载相关的数据
	private void request2Web2GetData(final String requestToken,
			final int requestPage) {
		boolean isNetFlag = HttpUtil.checkReqestNetworkState(this);
		if (isNetFlag) {
			// Only the network check runs here on the UI thread; the request itself runs on a pool
			// thread.
			manager.addTask(new Runnable() {
				public void run() {
					request2web(requestToken, requestPage);
				}
			});
		} else {
			stopNotifySign();
			stopProgressBar();
			stopSendProgressBar();
			StoutUtils.showToast(this, R.string.checknetstate);
			if (fragList.size() == 0) {
				reClickLoadingText.setVisibility(View.VISIBLE);
			}
			return;
		}

	}

	/**
	 * Runs on a pool thread. Only IOException and JSONException become a what 1 message; a null
	 * parse result posts nothing.
	 */
	protected void request2web(final String requestToken, final int requestPage) {
		try {
			String restoreContent = UrlUtils.getRestoreJson(requestToken,
					requestPage);
			String jsContent = HttpUtil.SendRequest(this, restoreContent,
					"Fragments.aspx");
			try {
				// The parser does not call back for an empty page, so that page is posted here.
				if ("[]".equals(new JSONObject(jsContent).getString("data"))) {
					PersonalEntity empty = new PersonalEntity();
					empty.setEntitys(new ArrayList<PersonalMyFragmentEntity>());
					empty.setAllUserLists(new ArrayList<AllUserEntity>());
					Message msg = Message.obtain();
					msg.getData().putParcelable("personalentity", empty);
					msg.what = 0;
					handler.sendMessage(msg);
				}
				JsonParserUtil.parseMyFragment(jsContent,
						new ParseCallBack<PersonalEntity>() {
							@Override
							public void parseJson(PersonalEntity t) {
								Message msg = Message.obtain();
								if (t != null) {
									msg.getData().putParcelable(
											"personalentity", t);
									msg.what = 0;
									handler.sendMessage(msg);
								} 
							}
						});
			} catch (JSONException e) {
				handler.sendEmptyMessage(1);
			}
		} catch (IOException e) {
			handler.sendEmptyMessage(1);
		}
	}

	// 显示进度条
	private void showProgress() {
		// Also looks up showBar without showing it, so stopSendProgressBar can still reach it.
		dialogBar = (ProgressBar) findViewById(R.id.progressbarId);
		showBar = (ProgressBar) findViewById(R.id.showprogressbarId);
		dialogBar.setVisibility(View.VISIBLE);
	}

	// 显示发送进度条
	private void showSendBar() {
		showBar = (ProgressBar) findViewById(R.id.showprogressbarId);
		showBar.setVisibility(View.VISIBLE);
	}

	// 停止进度条
	private void stopProgressBar() {
		if (dialogBar != null && (dialogBar.getVisibility() == View.VISIBLE)) {
			dialogBar.setVisibility(View.GONE);
		}
	}

	//停止进度条
	private void stopSendProgressBar() {
		if (showBar != null && (showBar.getVisibility() == View.VISIBLE)) {
			showBar.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgBtnFunction1Id:
			this.finish();
			break;
		case R.id.reclickLoadingId:
			// 在网络不给力的情况下进行重新的加载
			reClickLoadingText.setVisibility(View.GONE);
			showProgress();
			showSendBar();
			request2Web2GetData(token, pageCount);
			break;
		case R.id.click2TopImgId:
			if (mListView != null) {
				mListView.setSelection(0);
			}
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void refreshHand(Message msg) {
		switch (msg.what) {
		case 0: {
			stopProgressBar();
			stopNotifySign();
			stopSendProgressBar();
			PersonalEntity personalEntity = msg.getData().getParcelable(
					"personalentity");
			if (personalEntity == null) {
				StoutUtils.showToast(RestoreActivity.this,
						R.string.errorrequest);
				break;
			}
			final ArrayList<PersonalMyFragmentEntity> entityList = personalEntity
					.getEntitys();
			if (entityList == null) {
				if (fragList.size() == 0) {
					reClickLoadingText.setVisibility(View.VISIBLE);
				}
				StoutUtils.showToast(RestoreActivity.this,
						R.string.webdataerror);
				break;
			}
			reClickLoadingText.setVisibility(View.GONE);
			ArrayList<AllUserEntity> allUser = personalEntity.getAllUserLists();
			final ArrayList<String> allUserNames = new ArrayList<String>();
			// Collects user names in the same order as allUser, so both lists go to the adapter
			// side by side.
			for (int i = 0; i < allUser.size(); i++) {
				AllUserEntity allUserEntity = allUser.get(i);
				allUserNames.add(allUserEntity.getUserName());
			}
			int size = entityList.size();
			final ArrayList<AllUserEntity> allUsers = personalEntity
					.getAllUserLists();
			// A page of exactly 20 rows turns load-more on; a page larger than 20 matches neither
			// branch and is not shown.
			if (size < 20) {
				refreshAdapter(entityList, allUsers, allUserNames);
				mListView.setPullLoadEnable(false);
			} else if (size == 20) {
				mListView.setPullLoadEnable(true);
				refreshAdapter(entityList, allUsers, allUserNames);
			}
			break;
		}
		case 1:
			stopProgressBar();
			stopNotifySign();
			stopSendProgressBar();
			// A failed load-more asks for the same page again next time.
			if (pageCount > 1) {
				pageCount--;
			}
			if (fragList.size() == 0) {
				reClickLoadingText.setVisibility(View.VISIBLE);
			}
			StoutUtils.showToast(RestoreActivity.this, R.string.webdataerror);
			break;
		}
	}

	private void refreshAdapter(ArrayList<PersonalMyFragmentEntity> entityList,
			ArrayList<AllUserEntity> allUsers, ArrayList<String> allUserNames) {
		if (isOnload) {
			fragList.addAll(entityList);
			adapter.setFraglist(fragList, allUsers, allUserNames);
			adapter.notifyDataSetChanged();
		} else {
			fragList.clear();
			fragList.addAll(entityList);
			CommonUtil.setRefrshDate(mListView);
			adapter.setFraglist(fragList, allUsers, allUserNames);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onRefresh() {
		isOnload = false;
		pageCount = 1;
		showSendBar();
		request2Web2GetData(token, pageCount);
	}

	@Override
	public void onLoadMore() {
		// There is no network check before the increment; request2Web2GetData checks the network
		// itself.
		pageCount++;
		isOnload = true;
		showSendBar();
		request2Web2GetData(token, pageCount);
	}

	// 关闭刷新的标识符
	private void stopNotifySign() {
		if (mListView != null) {
			mListView.stopRefresh();
			mListView.stopLoadMore();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		skipContentTextActivity(parent, position);
	}

	private void skipContentTextActivity(AdapterView<?> parent, int position) {
		PersonalMyFragmentEntity entity = (PersonalMyFragmentEntity) parent
				.getAdapter().getItem(position);
		if (entity != null) {
			Intent intent = new Intent();
			intent.putExtra("fragments", entity);
			// The whole favorite entity is sent to ContentTextActivity under "fragments".
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClass(RestoreActivity.this, ContentTextActivity.class);
			startActivity(intent);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Each DOWN, MOVE and UP event on the list while it is empty starts another request. The
		// method returns false so the list still gets the event for scrolling and pulling.
		if (MotionEvent.ACTION_MOVE == event.getAction()
				|| (event.getAction() == MotionEvent.ACTION_DOWN)
				|| MotionEvent.ACTION_UP == event.getAction()) {
			if (fragList == null || fragList.size() == 0) {
				reClickLoadingText.setVisibility(View.GONE);
				showProgress();
				showSendBar();
				request2Web2GetData(token, pageCount);
			}
		}
		return false;
	}
}
