/*
 * Shows a paged list of users, either fans or followed users, depending on the
 * "frompersonalcenteractivity" extra, with pull-to-refresh and load-more. setParamValue binds the
 * views and fires the first request. Requests run on the shared ThreadPoolManager, call
 * "User.aspx", and are parsed by JsonParserUtil.parseFans. The results are posted to handler, and
 * refreshHand updates fans and the adapter on the main thread. pageCount goes up with each
 * load-more, goes back down on an error, and is reset to 1 on refresh. A page of fewer than 20
 * items turns load-more off.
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

import com.obbetix.tongshijian.adapter.FansAdapter;
import com.obbetix.tongshijian.config.GlobleData;
import com.obbetix.tongshijian.domian.FansEnttiy;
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
import java.util.List;

import org.json.JSONException;

public class FansActivity extends Activity implements PersonalInfoListView.IXListViewListener,
		View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener
{
	private PersonalInfoListView infoListView;
	/**
	 * Page number of the latest request. It is 1 after the first load or a refresh, onLoadMore
	 * raises it before queuing, and the error codes lower it again while it is above 1.
	 */
	private int pageCount;
	private FansAdapter adapter;
	private String useId;
	private String token;
	/**
	 * List mode read from the intent. It is 0 when the extra is missing.
	 */
	private int SWITCH;
	private TextView titleText;
	/**
	 * Copy of the mode that getFansUrl saves and onLoadMore uses. It is only set once a first
	 * request has built its URL.
	 */
	private int SWITHACTIVITY;
	private ThreadPoolManager manager;
	private boolean isOnload = false;
	private ProgressBar dialogBar;
	/**
	 * The list the adapter shows. A refresh replaces it and a load-more appends to it; while it is
	 * empty, the retry text may show and a touch on the activity retries.
	 */
	private ArrayList<FansEnttiy> fans = new ArrayList<FansEnttiy>();
	private ProgressBar loadingBar;
	private TextView reClickLoadingText;
	private ImageButton topImg;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Registered so that skipMainActiivity can finish this screen; onDestroy removes it again.
		GlobleData.multyActivitys.add(FansActivity.this);
		super.onCreate(savedInstanceState);
		GlobleData.getInstance().addActivity(this);
		setContentView(R.layout.fansui);
		setParamValue();
	}

	private void setParamValue()
	{
		pageCount = 1;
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
		topImg = (ImageButton) findViewById(R.id.click2TopImgId);
		topImg.setOnClickListener(this);
		reClickLoadingText = (TextView) findViewById(R.id.reclickLoadingId);

		titleText = (TextView) findViewById(R.id.topTextContentId);
		infoListView = (PersonalInfoListView) findViewById(R.id.defListViewId);
		infoListView.setOnTouchListener(this);
		infoListView.setXListViewListener(this);
		infoListView.setOnItemClickListener(this);
		// Load-more stays off until a full page of 20 arrives.
		infoListView.setPullLoadEnable(false);
		adapter = new FansAdapter(this, infoListView);
		infoListView.setAdapter(adapter);
		manager = ThreadPoolManager.getInstance();

		Intent intent = getIntent();
		if (intent != null)
		{

			// The user id and token come from the launching intent. Item clicks later pass on the
			// user id under the same "useId" key.
			useId = intent.getStringExtra("useId");
			token = intent.getStringExtra("token");
			SWITCH = intent.getIntExtra("frompersonalcenteractivity", 0);
			// 4: fans list, 3: attention list
			if (SWITCH == Constant.FANS)
			{
				titleText.setText(R.string.fans);

			} else if (SWITCH == Constant.MYATTENTION)
			{
				titleText.setText(R.string.attentioning); 
			}

			request2Web(useId, SWITCH);
		}

	}

	private void request2Web(String useId, int SWITCH)
	{

		// Checks the network before queuing. When offline, every indicator is stopped and the
		// retry text shows only if nothing has been loaded yet.
		boolean isNetFlag = HttpUtil.checkReqestNetworkState(this);
		if (isNetFlag)
		{
			isOnload = true;
			requestWeb(SWITCH, useId, token);
		} else
		{

			stopNotifySign();
			stopProgressBar();
			stopLoadingProgressBar();
			if (fans == null || fans.size() == 0)
			{
				reClickLoadingText.setVisibility(View.VISIBLE);
			}
			showToast(R.string.checknetstate);
		}
	}

	private void showProgress()
	{
		if (null == dialogBar)
		{
			dialogBar = (ProgressBar) findViewById(R.id.progressbarId);
		}
		dialogBar.setVisibility(View.VISIBLE);
	}

	private void stopProgressBar()
	{
		if (null != dialogBar)
		{
			dialogBar.setVisibility(View.GONE);
		}
	}

	/**
	 * 显示加载的自定义对话框
	 */
	private void showLoadingProgress()
	{
		if (null == loadingBar)
		{
			loadingBar = (ProgressBar) findViewById(R.id.showprogressbarId);
		}
		loadingBar.setVisibility(View.VISIBLE);
	}

	/**
	 * 关闭加载的自定义对话框
	 */
	private void stopLoadingProgressBar()
	{
		if (null != loadingBar)
		{
			if (loadingBar.getVisibility() == View.VISIBLE)
			{
				loadingBar.setVisibility(View.GONE);
			}

		}
	}

	/**
	 * The request runs on the shared pool, and its result comes back through handler. Message
	 * codes: 7 for the first page, 6 for a further page, 1 for an IO error, 2 for bad data.
	 */
	private void requestWeb(final int mode, final String userId,
			final String token)
	{

		manager.addTask(new Runnable()
		{

			@Override
			public void run()
			{
				requestFansList(mode, userId, token);

			}

		});

	}

	/**
	 * Runs on a pool thread. parseFans hands the parsed list to the callback, which posts it as
	 * INREFRESH, and refreshHand treats a null list as bad data.
	 */
	protected void requestFansList(int mode, String userId, String token)
	{

		try
		{
			// Besides building the URL, this call records the mode in SWITHACTIVITY for later
			// load-more requests.
			String fansContent = getFansUrl(mode, userId, token);
			String result = HttpUtil.SendRequest(this, fansContent,
					"User.aspx");
			JsonParserUtil.parseFans(result,
					new ParseCallBack<ArrayList<FansEnttiy>>()
					{

						@Override
						public void parseJson(ArrayList<FansEnttiy> fansList)
						{
							Message msg = Message.obtain();
							msg.obj = fansList;
							msg.what = Constant.INREFRESH;
							handler.sendMessage(msg);

						}

					});

		} catch (IOException e)
		{
			handler.sendEmptyMessage(1);
			e.printStackTrace();
		} catch (JSONException e)
		{
			handler.sendEmptyMessage(2);
			e.printStackTrace();
		} catch (Exception e)
		{
			// Other exceptions, such as a reply without "data", count as bad data too.
			handler.sendEmptyMessage(2);
			e.printStackTrace();
		}

	}

	/**
	 * Works like requestFansList but builds a paged URL and posts ONLOADMORE, so refreshHand
	 * appends instead of replacing.
	 */
	private void requestMore2Web(int SWITHACTIVITY, int pageCount,
			String token, String userId)
	{
		try
		{
			String jsonlistContent = getListViewPageUrl(SWITHACTIVITY,
					pageCount, token, userId);
			String result = HttpUtil.SendRequest(this, jsonlistContent,
					"User.aspx");

			JsonParserUtil.parseFans(result,
					new ParseCallBack<ArrayList<FansEnttiy>>()
					{

						@Override
						public void parseJson(ArrayList<FansEnttiy> fansList)
						{
							Message msg = Message.obtain();
							msg.obj = fansList;
							msg.what = Constant.ONLOADMORE;
							handler.sendMessage(msg);
						}

					});

		} catch (IOException e)
		{
			handler.sendEmptyMessage(1);
			e.printStackTrace();
		} catch (JSONException e)
		{
			handler.sendEmptyMessage(2);
			e.printStackTrace();
		} catch (Exception e)
		{
			handler.sendEmptyMessage(2);
			e.printStackTrace();
		}

	}

	private String getFansUrl(int SWITCH, String userId, String token)
	{
		String transmitUrl = null;
		// Side effect: saves the mode so onLoadMore can build page URLs without reading SWITCH.
		SWITHACTIVITY = SWITCH;
		if (SWITCH == Constant.FANS)
		{
			transmitUrl = UrlUtils.getAttentionmeJson(userId, token);

		} else if (SWITCH == Constant.MYATTENTION)
		{
			transmitUrl = UrlUtils.getMyAttention(userId, token);

		} else
		{
			showToast(R.string.errorparam);
		}
		return transmitUrl;
	}

	// 加载更多时获取数据的链接地址
	private String getListViewPageUrl(int SWITCH, int pageCount, String token,
			String userId)
	{
		// Stays null for any mode other than the two handled cases.
		String transmitUrl = null;

		switch (SWITCH)
		{
		case Constant.FANS:
			transmitUrl = UrlUtils.getAttentionLists(token, pageCount, userId);
			break;
		case Constant.MYATTENTION:
			transmitUrl = UrlUtils.getAttentionMe(token, pageCount, userId);
			break;
		}

		return transmitUrl;
	}

	/**
	 * Created on the main thread during construction, so refreshHand can update views safely from
	 * results posted by the pool.
	 */
	Handler handler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{

			refreshHand(msg);

		}

	};

	@SuppressWarnings("unchecked")
	protected void refreshHand(Message msg)
	{
		switch (msg.what)
		{
		case Constant.INREFRESH:
			stopProgressBar();
			stopLoadingProgressBar();
			ArrayList<FansEnttiy> loadFansLists = (ArrayList<FansEnttiy>) msg.obj;
			// A null first page keeps whatever is already shown. The retry text only appears when
			// the list is empty.
			if (loadFansLists == null)
			{
				if (fans.size() == 0)
				{
					reClickLoadingText.setVisibility(View.VISIBLE);
				}
				showToast(R.string.webdataerror);

				stopNotifySign();
				return;
			}
			reClickLoadingText.setVisibility(View.GONE);
			int size = loadFansLists.size();

			// a full page holds 20 items; fewer means there is no more to load
			if (size < 20)
			{
				refreshAdapter(loadFansLists);
				infoListView.setPullLoadEnable(false);
				infoListView.removeFoot();
				return;
			}
			// At 20 or more items another page may exist. For example, 20 items turn load-more on,
			// while 7 turn it off and remove the footer.
			if (size >= 20)
			{
				infoListView.setPullLoadEnable(true);
				refreshAdapter(loadFansLists);
			}
			break;

		case Constant.ONLOADMORE:
			stopProgressBar();
			stopLoadingProgressBar();
			ArrayList<FansEnttiy> loadMoreFansLists = (ArrayList<FansEnttiy>) msg.obj;
			// A null extra page only stops the indicators. The shown list and pageCount stay as
			// they are.
			if (loadMoreFansLists == null)
			{
				stopNotifySign();
				return;
			}
			reClickLoadingText.setVisibility(View.GONE);
			int moreSize = loadMoreFansLists.size();
			if (moreSize < 20)
			{
				refreshMoreAdapter(loadMoreFansLists);
				infoListView.setPullLoadEnable(false);
				return;
			}
			if (moreSize >= 20)
			{
				infoListView.setPullLoadEnable(true);
				refreshMoreAdapter(loadMoreFansLists);
			}
			break;
		// IO failure, sent by either request method.
		case 1:
			stopProgressBar();
			stopLoadingProgressBar();
			stopNotifySign();
			// A failed load-more asks for the same page again next time.
			if (pageCount > 1)
			{
				pageCount--;
			}
			if (fans.size() == 0)
			{
				reClickLoadingText.setVisibility(View.VISIBLE);
			}
			showToast(R.string.webdataerror);

			break;
		// Bad or unexpected reply data. It is handled like code 1, with the toast shown before the
		// retry-text check.
		case 2:
			stopProgressBar();
			stopLoadingProgressBar();
			stopNotifySign();
			if (pageCount > 1)
			{
				pageCount--;
			}
			showToast(R.string.webdataerror);
			if (fans.size() == 0)
			{
				reClickLoadingText.setVisibility(View.VISIBLE);
			}
			break;
		default:
			break;
		}
	}

	private void refreshMoreAdapter(ArrayList<FansEnttiy> loadFansLists)
	{
		// Appends the new page, then jumps the list to position 20.
		fans.addAll(loadFansLists);
		stopNotifySign();
		adapter.setFansList(fans);
		infoListView.setSelection(20);
		adapter.notifyDataSetChanged();
	}

	private void refreshAdapter(ArrayList<FansEnttiy> loadFansLists)
	{
		// Replaces the contents, records the refresh time and scrolls to the last item.
		fans.clear();
		fans.addAll(loadFansLists);
		onLoad2Data();
		adapter.setFansList(fans);
		infoListView.setSelection(adapter.getCount());
		adapter.notifyDataSetChanged();
	}

	private void showToast(int messageId)
	{
		StoutUtils.showToast(this, messageId);

	}

	/**
	 * Called by the list when the user pulls down.
	 */
	@Override
	public void onRefresh()
	{

		boolean isNetFlag = HttpUtil.checkReqestNetworkState(this);
		if (isNetFlag)
		{
			isOnload = false;
			// The page counter restarts, so the next load-more asks for page 2. request2Web may
			// touch views, so it runs on the main thread and queues the request itself.
			pageCount = 1;
			runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					// Posted to the main thread because request2Web may change view visibility
					// before it queues the request.
					request2Web(useId, SWITCH);

				}

			});

		} else
		{
			stopNotifySign();
			showToast(R.string.checknetstate);
		}

	}

	@Override
	public void onLoadMore()
	{
		boolean isNetFlag = HttpUtil.checkReqestNetworkState(this);
		if (isNetFlag)
		{
			// Raised before queuing, and the task reads the field when it runs. For example, after
			// the first page the next request asks for page 2, and a failure steps it back to 1.
			pageCount++;
			isOnload = true;
			manager.addTask(new Runnable()
			{

				@Override
				public void run()
				{
					requestMore2Web(SWITHACTIVITY, pageCount, token, useId);
				}

			});
		} else
		{
			stopNotifySign();
			showToast(R.string.checknetstate);
		}

	}

	/**
	 * Ends both the refresh and the load-more indicators, whichever one is active.
	 */
	private void stopNotifySign()
	{
		if (infoListView != null)
		{
			infoListView.stopRefresh();
			infoListView.stopLoadMore();

		}

	}

	private void onLoad2Data()
	{
		// 停止刷新，停止加载更多
		stopNotifySign();
		// 刷新时间
		CommonUtil.setRefrshDate(infoListView);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		GlobleData.multyActivitys.remove(this);
		pageCount = 1;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id)
	{
		invokeItemClick(parent, position);

	}

	private void invokeItemClick(AdapterView<?> parent, int position)
	{
		// Takes the item from the parent's adapter, so the position counts whatever that adapter
		// includes, instead of indexing fans directly.
		FansEnttiy enttiy = (FansEnttiy) parent.getAdapter().getItem(position);
		if (enttiy != null)
		{
			String userId = enttiy.getUserId();
			Intent intent = new Intent();
			intent.setClass(this, PersonalCenterActivity.class);
			// Only the user id is passed; the opened screen gets no token from here.
			intent.putExtra("useId", userId);
			startActivity(intent);
		} else
		{
			showToast(R.string.errorparam);
		}

	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.imgBtnFunction1Id:
			finish();
			break;
		case R.id.imgBtnFunction2Id:
			skipMainActiivity();
			break;
		case R.id.click2TopImgId:
			if (infoListView != null)
			{
				infoListView.setSelection(0);
			}
			break;
		}
	}

	/**
	 * 跳到主界面
	 */
	private void skipMainActiivity()
	{
		List<Activity> multyActivitys = GlobleData.multyActivitys;
		for (Activity activity : multyActivitys)
		{
			if (activity != null)
			{
				activity.finish();
			}
		}

		multyActivitys.clear();
		Intent intent = new Intent();
		intent.setClass(FansActivity.this, MainActivity.class);
		startActivity(intent);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{

		// Returning false lets the list still scroll.
		if (MotionEvent.ACTION_MOVE == event.getAction() || event.getAction() == MotionEvent.ACTION_DOWN
				|| MotionEvent.ACTION_UP == event.getAction())
		{
			StoutUtils.setTopImgViewVisiable(View.VISIBLE, topImg, this, fans,
					infoListView, handler);
		}

		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// A touch that reaches the activity while nothing is loaded hides the retry text, shows
		// both progress bars and asks for the first page again.
		if (fans != null && fans.size() == 0)
		{
			reClickLoadingText.setVisibility(View.GONE);
			showProgress();
			showLoadingProgress();
			request2Web(useId, SWITCH);

		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean isFlag = false;
		// Back finishes this screen directly and reports the key as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			isFlag = true;
		} else
		{
			isFlag = super.onKeyDown(keyCode, event);
		}

		return isFlag;
	}

}
