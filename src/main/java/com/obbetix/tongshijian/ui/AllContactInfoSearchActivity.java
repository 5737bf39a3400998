/*
 * Runs one of two searches, chosen by the "type" intent extra. In mode 1 the typed text is sent to
 * a web service on a pool thread, and the results fill a list whose items open a detail screen. In
 * mode 2 contact names passed in the intent feed an autocomplete box, and an exact name match
 * opens that contact. Worker results come back as handler messages: 0 carries a list, 1 means the
 * request or parse failed, and 2 means there is no network.
 */
package com.obbetix.tongshijian.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.obbetix.tongshijian.adapter.QuesttionAdapter;
import com.obbetix.tongshijian.domian.AllContactEntitiy;
import com.obbetix.tongshijian.domian.PersonalMyFragmentEntity;
import com.obbetix.tongshijian.interf.ParseCallBack;
import com.obbetix.tongshijian.util.HttpUtil;
import com.obbetix.tongshijian.util.JsonParserUtil;
import com.obbetix.tongshijian.util.StoutUtils;
import com.obbetix.tongshijian.util.ThreadPoolManager;
import com.obbetix.tongshijian.util.UrlUtils;
import com.obbetix.tongshijian.widget.CornerListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * 全部联系人信息搜索的Activity 网络文件列表的搜索
 */
public class AllContactInfoSearchActivity extends Activity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private AutoCompleteTextView autoView;
	private ImageView searchImg;
	/**
	 * Search mode from the intent: 0 for bad parameters, 1 for web search, 2 for contact search;
	 * onClick branches on it.
	 */
	private int swithType;
	private String token;
	// 存储联系人的姓名和ID
	private Map<String, String> searchMaps;

	// 网络文件搜索用到的字段
	private ThreadPoolManager manager;
	private ProgressBar dialogBar;
	private String searchContent;

	private QuesttionAdapter questtionAdapter;
	private CornerListView searchListView;
	private boolean isFromDocument;

	/**
	 * Created with the activity, so refreshHand runs on the activity's thread even when the pool
	 * task sends the message.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			refreshHand(msg);
		};
	};

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 加载搜索的界面
		setContentView(R.layout.answersearchscroll);
		initWidget();
	}

	private void initWidget() {
		Button cancelBtn = (Button) findViewById(R.id.cancelBtnId);
		cancelBtn.setOnClickListener(this);
		SharedPreferences preferences = getSharedPreferences("userInfo",
				AllContactInfoSearchActivity.MODE_PRIVATE);
		// Null when no token is stored; it is sent in every web request and forwarded to the
		// contact screen.
		token = preferences.getString("token", null);
		searchImg = (ImageView) findViewById(R.id.imgSearchId);
		// 获取到搜索类型：全部的联系人搜索或者网络文件搜索
		Intent intent = getIntent();
		if (intent != null) {
			// 0表示参数错误；1表示从网络文件列表跳入；2表示从联系人界面跳入 默认参数错误为0
			swithType = intent.getIntExtra("type", 0);
			autoView = (AutoCompleteTextView) findViewById(R.id.allcontactAutoId);
			switch (swithType) {
			case 0:
				StoutUtils.showToast(this, R.string.errorparam);
				break;
			case 1:
				cancelBtn.setText(R.string.select);
				manager = ThreadPoolManager.getInstance();
				// Also picks the endpoint in requestListRequestData: true means Documents.aspx,
				// false means Questions.aspx.
				isFromDocument = intent.getBooleanExtra(
						"forwardAnswersActivity", false);
				searchListView = (CornerListView) findViewById(R.id.searchListViewId);
				questtionAdapter = new QuesttionAdapter(this, handler,
						isFromDocument);
				searchListView.setOnItemClickListener(this);
				searchListView.setVisibility(View.VISIBLE);
				searchListView.setAdapter(questtionAdapter);
				break;
			case 2:
				cancelBtn.setText(R.string.cancel);
				// 加载全部联系人  直接加载实体类
				ArrayList<String> userLists = new ArrayList<String>();
				searchMaps = new HashMap<String, String>();
				ArrayList<AllContactEntitiy> entitiys = intent
						.getParcelableArrayListExtra("loadContactLists");
				// Each name feeds the dropdown and maps to its id; a repeated name keeps the id of
				// its last entry.
				for (int i = 0; i < entitiys.size(); i++) {
					userLists.add(entitiys.get(i).getUserName());
					searchMaps.put(entitiys.get(i).getUserName(), entitiys.get(i)
							.getUserId());
				}
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
						android.R.layout.simple_dropdown_item_1line, userLists);
				autoView.setAdapter(adapter);
				// The watcher is attached only in mode 2, so searchMaps is always built before it
				// runs.
				autoView.addTextChangedListener(mTextWatcher);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch the activity receives, outside its views, closes the screen.
		super.onTouchEvent(event);
		finish();
		return false;
	}

	@Override
	public void onClick(View v) {
		// In mode 1 the button is labelled select and starts a search; in mode 2 it closes; mode 0
		// does nothing.
		if(swithType == 1){
			searchContent = autoView.getText().toString();
			// Empty text sends no request.
			if(searchContent != null && !"".equals(searchContent)){
				request2Web(searchContent);
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}else if(swithType == 2){
			finish();
		}
	}

	private void request2Web(final String searchContent) {
		boolean isNetFlag = HttpUtil.checkReqestNetworkState(this);
		if (isNetFlag) {
			// Shown before the task is queued; every handler outcome code hides it again.
			showProgress();
			manager.addTask(new Runnable() {
				@Override
				public void run() {
					requestListRequestData(searchContent);
				}
			});
		} else {
			// With no network the pool is not used; code 2 goes straight to the handler.
			handler.sendEmptyMessage(2);
		}
	}

	/**
	 * Runs on a pool thread, so it touches no views and reports only through handler messages.
	 */
	protected void requestListRequestData(String searchContent) {
		try {
			String requestJson = UrlUtils.getAnswerSearchJson(
					token, searchContent);
			String result = null;
			if (isFromDocument) {
				result = HttpUtil.SendRequest(this, requestJson,
						"Documents.aspx");
			} else {
				result = HttpUtil.SendRequest(this, requestJson,
						"Questions.aspx");
			}
			// The parsed list, possibly null, is posted as code 0 with the list in obj.
			JsonParserUtil.parseRequestCenter(result,
					new ParseCallBack<ArrayList<PersonalMyFragmentEntity>>() {
						@Override
						public void parseJson(
								ArrayList<PersonalMyFragmentEntity> t) {
							Message msg = Message.obtain();
							msg.obj = t;
							msg.what = 0;
							handler.sendMessage(msg);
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

	protected void refreshHand(Message msg) {
		switch (msg.what) {
		case 0:
			stopProgressBar();
			ArrayList<PersonalMyFragmentEntity> loadQuestLists = (ArrayList<PersonalMyFragmentEntity>) msg.obj;
			// A null list shows a data error and an empty one shows no match; in both cases the
			// adapter keeps its earlier results.
			if (loadQuestLists == null) {
				showToast(R.string.webdataerror);
				return;
			}

			if (loadQuestLists.size() == 0) {
				showToast(R.string.nomatching);
				return;
			}

			refreshAdapter(loadQuestLists);
			break;
		case 1:
			stopProgressBar();
			showToast(R.string.webdataerror);
			break;
		case 2:
			stopProgressBar();
			showToast(R.string.checknetstate);
			break;
		}
	}

	private void showProgress() {
		// Looked up on first use; until then stopProgressBar finds dialogBar null and does
		// nothing.
		dialogBar = (ProgressBar) findViewById(R.id.progressbarId);
		dialogBar.setVisibility(View.VISIBLE);
	}

	private void showToast(int messageId) {
		StoutUtils.showToast(this, messageId);
	}

	private void stopProgressBar() {
		if (dialogBar != null && dialogBar.getVisibility() == View.VISIBLE) {
			dialogBar.setVisibility(View.GONE);
		}
	}

	private void refreshAdapter(
			ArrayList<PersonalMyFragmentEntity> loadQuestLists) {
		// Repeats the checks in refreshHand, so the adapter never gets a null or empty list.
		if (loadQuestLists != null && loadQuestLists.size() > 0) {
			questtionAdapter.setQuestList(loadQuestLists);
			questtionAdapter.notifyDataSetChanged();
		}
	}

	// 搜索监听器
	private TextWatcher mTextWatcher = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int before,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Empty text shows the search icon with 60 px of left padding for it; any text hides
			// the icon and uses 10 px.
			if (s == null || "".equals(s.toString())) {
				searchImg.setVisibility(View.VISIBLE);
				autoView.setPadding(60, 0, 0, 0);
			}else{
				autoView.setPadding(10, 0, 0, 0);
				searchImg.setVisibility(View.GONE);
			}
			String autoText = s.toString();
			// Only the full text equal to a known name, for example after picking a dropdown
			// entry, opens the contact; "Li" will not match "Lily".
			if (searchMaps.containsKey(autoText)) {
				String userId = searchMaps.get(autoText);
				Intent intent = new Intent();
				intent.putExtra("userId", userId);
				intent.putExtra("userName", autoText);
				intent.putExtra("token", token);
				intent.setClass(AllContactInfoSearchActivity.this,
						AllContactInfoActivity.class);
				startActivity(intent);
			}
		}

		public void afterTextChanged(Editable s) {
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		skipContentTextActivity(parent, position);
	}

	private void skipContentTextActivity(AdapterView<?> parent, int position) {
		// In mode 1 the list's adapter is questtionAdapter, so the item is cast to its entity type
		// and passed to the detail screen.
		PersonalMyFragmentEntity entity = (PersonalMyFragmentEntity) parent
				.getAdapter().getItem(position);
		Intent intent = new Intent();
		intent.putExtra("fragments", entity);
		intent.setClass(this, ContentTextActivity.class);
		startActivity(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always closes the screen and consumes the key; other keys get default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
