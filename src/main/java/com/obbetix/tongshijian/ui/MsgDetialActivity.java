/*
 * Shows the message thread with one other user and lets the user type text and emoticons and send
 * it. Each request runs as a ThreadPoolManager task, and its parsed MsgDetailEntity list comes
 * back to the handler as a Message whose code picks a branch in refreshHand. That branch merges
 * the list into msgLists, which is shared with MsgDetailAdapter. initWidget requests the first
 * page, and the first non-empty load schedules a timer that asks for messages newer than the last
 * one shown, skipping ticks while a load more or a send is in flight. A send that succeeds reloads
 * the first page with type -3, which replaces the whole list.
 */
package com.obbetix.tongshijian.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Spannable;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obbetix.tongshijian.adapter.MsgDetailAdapter;
import com.obbetix.tongshijian.adapter.PageFragmentAdapter;
import com.obbetix.tongshijian.adapter.PerformAdapter;
import com.obbetix.tongshijian.config.GlobleData;
import com.obbetix.tongshijian.domian.MsgDetailEntity;
import com.obbetix.tongshijian.interf.ParseCallBack;
import com.obbetix.tongshijian.util.ControlCharCountUtils;
import com.obbetix.tongshijian.util.Expression;
import com.obbetix.tongshijian.util.HttpUtil;
import com.obbetix.tongshijian.util.JsonParserUtil;
import com.obbetix.tongshijian.util.StoutUtils;
import com.obbetix.tongshijian.util.ThreadPoolManager;
import com.obbetix.tongshijian.util.UrlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 信息对话详情界面
 */
public class MsgDetialActivity extends Activity implements ViewPager.OnPageChangeListener, AdapterView.OnItemClickListener, View.OnClickListener{
	
	private ListView msgDetailListview;
	
	 /**用户id*/
	private String userId;
	/**
	 * Set when the emoticon panel is shown and cleared when it is hidden. Emoticon button clicks
	 * flip it, and clicks on the edit box and the back key clear it.
	 */
	private boolean isEmotionPanelVisible;
	/**
	 * Becomes true once the refresh task has been scheduled. onRestart reads it to decide whether
	 * its new timer needs the task again.
	 */
	private boolean isFirstLoadingCanRefreshed;
	/**
	 * True from the start of a load more until its result or failure arrives. The timer task skips
	 * its tick while this is set.
	 */
	private boolean isOnloadMoreCanRefreshed;
	/**
	 * Also held by the adapter. First loads and timed refreshes append to it, load more inserts
	 * older messages at the front, and a send's reload replaces its contents.
	 */
	private ArrayList<MsgDetailEntity> msgLists = new ArrayList<MsgDetailEntity>();
	private MsgDetailAdapter msgAdapter;
	private TextView sendBtn; //发送按钮
	private EditText writeEdit;
	
	/**
	 * Read from the "userInfo" preferences in initWidget. It is null when nothing was stored.
	 */
	private String token;
	private TextView reClickLoadingText;
	
	// 定时器
	private Timer timer;
	
	/**
	 * True while a send is in flight, so further taps on send are ignored until the -3 result or a
	 * failure clears it.
	 */
	private boolean isCanSendable;
	/**
	 * True from the start of a send until its reload finishes or fails. The timer task skips its
	 * tick while this is set.
	 */
	private boolean isSendableCanRefreshed;
	private TextView beyongTextView;
	
	/**
	 * Shared with the adapter. It is cleared before each send, each load more and each timed
	 * refresh that brings new entries.
	 */
	private Map<Integer, Spannable> strMaps;
	private LayoutInflater inflater;
	private ViewPager myViewPager;
	/**
	 * The two emoticon pages shown in myViewPager, one indicator dot each in circleLayout.
	 */
	private List<View> mListViews;
	
	private LinearLayout viewPageLayout;
	private LinearLayout circleLayout;
	private ImageView emotionImg;
	
	private ThreadPoolManager manager;
	
	/**
	 * Starts at 1. onLoadMore advances it before its request, a failed load more gives it back,
	 * and a send resets it to 1.
	 */
	private int pageCount; //要请求第多少页
	
	private Button loadMoreBtn; //更多加载按钮
	
	/**
	 * 界面是否停止过（重新显示时需新建定时器）
	 */
	private boolean wasStopped;
	
	/**
	 * 发送时显示框
	 */
	private ProgressBar sendBar;
	/**
	 * 加载更多显示框
	 */
	private ProgressBar showBar;
	/**
	 * 第一次加载进度条
	 */
	private ProgressBar dialogBar;
	
	/**
	 * The progress bars are looked up and shown before initWidget, because initWidget's no-network
	 * path hides them again and needs them already found.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		GlobleData.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msg_detail);
		showProgress();
		initWidget();
	}
	
	private void initWidget() {
		// 初始化ui 
		pageCount = 1;
		// Nothing is scheduled on the timer yet; the refresh task is added only after the first
		// non-empty page arrives.
		timer = new Timer();
		ImageButton backImg = (ImageButton)findViewById(R.id.imgBtnFunction1Id);
		backImg.setBackgroundResource(R.drawable.tab_back_selector);
		backImg.setVisibility(View.VISIBLE);
		backImg.setOnClickListener(this);
		
		strMaps = new HashMap<Integer, Spannable>();
		reClickLoadingText = (TextView)findViewById(R.id.reclickLoadingId);
		reClickLoadingText.setOnClickListener(this);
		
		myViewPager = (ViewPager) findViewById(R.id.viewpagerLayout);
		myViewPager.setOnPageChangeListener(this);
		inflater = getLayoutInflater();
		
		// ListView添加头部
		View loadMoreView = inflater.inflate(R.layout.msgdetailloadmore, null);
		loadMoreBtn = (Button)loadMoreView.findViewById(R.id.msgDetailLoadmoreId);
		loadMoreBtn.setOnClickListener(this);
		
		sendBtn = (TextView)findViewById(R.id.sendBtnId);
		sendBtn.setOnClickListener(this);
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.sendLayoutId);
		layout.setOnClickListener(this);
		
		emotionImg = (ImageView)findViewById(R.id.emotionImgId);
		emotionImg.setImageResource(R.drawable.tab_emotion_selector);
		emotionImg.setOnClickListener(this);
		beyongTextView = (TextView)findViewById(R.id.beyongTextId);
		
		writeEdit = (EditText)findViewById(R.id.msgDetailEditId);
		writeEdit.setOnClickListener(this);
		writeEdit.requestFocus();
		viewPageLayout = (LinearLayout)findViewById(R.id.viewpageLayoutId);
		// 设置文本框最大可输入字数
		ControlCharCountUtils charCountUtils = new ControlCharCountUtils(this, writeEdit, beyongTextView);
		writeEdit.addTextChangedListener(charCountUtils);
		manager = ThreadPoolManager.getInstance();
		TextView titleText = (TextView)findViewById(R.id.topTextContentId);
		msgDetailListview = (ListView)findViewById(R.id.msg_detail_listViewId);
		// The header is added before setAdapter, which older platform versions require.
		msgDetailListview.addHeaderView(loadMoreView);
		// The adapter gets the handler, the pool, the list view, the emoticon panel and strMaps,
		// so it works on the same state this screen uses.
		msgAdapter = new MsgDetailAdapter(this, handler, manager,msgDetailListview,viewPageLayout,strMaps);
		msgDetailListview.setAdapter(msgAdapter);
		Intent intent = getIntent();
		// Without an intent there is no user to load, so only the error toast shows and the
		// progress bars are hidden.
		if(intent == null){
			showToast(R.string.errorparam);
			stopProgressBar();
			stopSendProgressBar();
		}else{
			// The other user's id arrives under the "useId" extra and is passed to every request
			// and to the adapter.
			userId = intent.getStringExtra("useId");
			String useName = intent.getStringExtra("useName");
			SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
			token = sharedPreferences.getString("token", null);
			msgAdapter.setUserId(userId);
			msgAdapter.setToken(token);
			if(useName != null && !"".equals(useName)){
				titleText.setText(useName);
			}else{
				titleText.setText(R.string.tongshijian);
			}
			// 初始化表情VIewPage
			initViewPage();
			
			/** 首次请求加载数据 */
			requestWeb2MsgDetail(userId, token, pageCount, 0);
		}
	}
	
	/**
	 * 进度条显示
	 */
	private void showProgress() {
		//进度条动画显示
		if(dialogBar == null){
			dialogBar = (ProgressBar)findViewById(R.id.progressbarId);
		}
		if(showBar == null){
			showBar = (ProgressBar)findViewById(R.id.showprogressbarId);
		}
		showBar.setVisibility(View.VISIBLE);
		dialogBar.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 发送进度条显示
	 */
	private void showSendBar() {
		// The send bar is looked up on the first send and reused after that.
		if(sendBar == null){
			sendBar = (ProgressBar)findViewById(R.id.sendprogressbarId);
		}
		sendBar.setVisibility(View.VISIBLE);
		if(showBar != null){
			showBar.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 停止进度条
	 */
	private void stopProgressBar() {
		// Only the first-load bar is hidden here; stopSendProgressBar hides the other two.
		if(dialogBar != null && dialogBar.getVisibility() == View.VISIBLE){
			dialogBar.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 停止发送进度条
	 */
	private void stopSendProgressBar() {
		if(sendBar != null && sendBar.getVisibility() == View.VISIBLE){
			sendBar.setVisibility(View.GONE);
		}
		if(showBar != null && showBar.getVisibility() == View.VISIBLE){
			showBar.setVisibility(View.GONE);
		}
	}
	
	/**
	 * No null check here; showBar is found by showProgress in onCreate, before anything can call
	 * this.
	 */
	private void setShowProgressBarVisiable(int visiable) {
		showBar.setVisibility(visiable);
	}
	
	/**
	 * Shows or hides the load-more header. Callers hide it when a page holds fewer than 20
	 * entries, because that page is the last one.
	 */
	private void setHeadViewVisiable(int visiable) {
		loadMoreBtn.setVisibility(visiable);
	}
	
	private void showToast(int resId){
		StoutUtils.showToast(this, resId);
	}
	
	/**
	 * Builds two emoticon pages and one indicator dot per page. Only page 0 gets its grid filled
	 * here; onPageSelected fills a page when it is selected.
	 */
	private void initViewPage() {
		mListViews = new ArrayList<View>(); //初始化ViewPage
		View view1 = inflater.inflate(R.layout.perform1, null);
		View view2 = inflater.inflate(R.layout.perform2, null);
		mListViews.add(view1);
		mListViews.add(view2);
		
		circleLayout = (LinearLayout)findViewById(R.id.cicleLayoutId);
		for(int i=0; i<mListViews.size(); i++){
			ImageView imageView = new ImageView(this);
			imageView.setBackgroundResource(R.drawable.search_radio);
			// The dot size and its margin are in pixels, not dp.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(18,18);
			params.gravity=Gravity.CENTER;
			params.leftMargin=6;
			circleLayout.addView(imageView,params);
		}
		initLayout(view1, 0);
		PageFragmentAdapter mAdapter = new PageFragmentAdapter(mListViews);
		myViewPager.setAdapter(mAdapter);
		myViewPager.setCurrentItem(0);
		// The first dot is marked selected to match setCurrentItem(0).
		circleLayout.getChildAt(0).setBackgroundResource(R.drawable.search_radio_sel);
	}

	/**
	 * Fills a page's grid with eight columns, each one eighth of the display width; for example, a
	 * 1080-pixel-wide screen gives 135-pixel columns. Every call creates a new PerformAdapter, so
	 * selecting a page again rebuilds its grid.
	 */
	private void initLayout(View view, int index){
		GridView performGridView = (GridView)view.findViewById(R.id.performId);
		performGridView.setNumColumns(8);
		Display display = getWindowManager().getDefaultDisplay();
		performGridView.setColumnWidth(display.getWidth()/8);
		performGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		performGridView.setGravity(Gravity.CENTER);
		performGridView.setOnItemClickListener(this);
		switch(index){
		case 0:
			PerformAdapter perfoAdapter = new PerformAdapter(this);
			performGridView.setAdapter(perfoAdapter);
			perfoAdapter.setRes(Expression.in3);
			perfoAdapter.setStrExp(Expression.expressionString1);
			perfoAdapter.notifyDataSetChanged();
			break;
		case 1:
			PerformAdapter perfoAdapter2 = new PerformAdapter(this);
			performGridView.setAdapter(perfoAdapter2);
			perfoAdapter2.setRes(Expression.in4);
			perfoAdapter2.setStrExp(Expression.expressionString2);
			perfoAdapter2.notifyDataSetChanged();
			break;
		}
	}
	
	protected void onRestart() {
		super.onRestart();
		// A cancelled Timer cannot be reused, so a fresh one is created after a stop; it gets the
		// refresh task again once the first page had started it.
		if(wasStopped){
			timer = new Timer();
			if(isFirstLoadingCanRefreshed){
				refreshTimer();
			}
		}
	}

	/**
	 * The timer stops while the screen is hidden; wasStopped tells onRestart to build a new one.
	 */
	protected void onStop() {
		super.onStop();
		// 取消定时器任务
		cancelTimer();
		wasStopped = true;
	}
	
	/**
	 * 取消定时器任务
	 */
	private void cancelTimer() {
		// The timer is cancelled, purged and set to null, so refreshTimer schedules nothing until
		// onRestart builds a new timer.
		if(timer != null){
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}

	/**
	 * 请求消息详情
	 * @param userId 用户id
	 * @param token 用户认证
	 * @param page 第多少页
	 * @param requestType 请求类型
	 */
	private void requestWeb2MsgDetail(final String userId, final String token, final int page, final int requestType) {
		// With no network, nothing is requested: the screen shows the retry text only when no
		// message is loaded yet, hides the bars, and undoes what the request type had set.
		boolean isNetFlag = HttpUtil.checkReqestNetworkState(this);
		if(isNetFlag){
			// request2web runs on a pool thread; its result reaches the UI only through the
			// handler.
			manager.addTask(new Runnable(){
				@Override
				public void run() {
					request2web(userId, token, page, requestType);
				}
			});
		}else{
			showToast(R.string.checknetstate);
			if(msgLists.size() == 0){
				reClickLoadingText.setVisibility(View.VISIBLE);
			}
			stopProgressBar();
			stopSendProgressBar();
			requestFailed(requestType);
		}
	}
	
	/**
	 * Runs on a pool thread: it builds the page URL, sends it to "Message.aspx" and parses the
	 * reply. The parse callback tags the entity list with a handler code equal to the request
	 * type.
	 */
	private void request2web(final String userId, final String token,
			final int page, final int requestType) {
		try {
			String msgContent = UrlUtils.getMsgDetailJsonUrl(userId, token, page);
			String jsContent = HttpUtil.SendRequest(this, msgContent,"Message.aspx");
			JsonParserUtil.parseMsgDetailData(jsContent, new ParseCallBack<ArrayList<MsgDetailEntity>>() {
						@Override
						public void parseJson(ArrayList<MsgDetailEntity> entities) {
							Message msg = Message.obtain();
							msg.obj = entities;
							// Only -3, -1 and 0 are copied. For any other type, what stays 0, the
							// default of an obtained Message, so the result is handled as a first
							// load.
							switch (requestType) {
							case -3:
								msg.what = -3;
								break;
							case -1:
								msg.what = -1;
								break;
							case 0:
								msg.what = 0;
								break;
							}
							handler.sendMessage(msg);
						}
					});
		} catch (IOException e) {
			// Network and parse failures alike only hide the progress bars and undo what the
			// request type set (requestFailed); the current list is kept.
			handler.sendMessage(handler.obtainMessage(1, requestType, 0));
		} catch (Exception e) {
			// Any other exception is reported the same way, as code 1 with the request type in
			// arg1.
			handler.sendMessage(handler.obtainMessage(1, requestType, 0));
		}
	}
	
	/**
	 * A load more (-1), or a send or its reload (-3), that got nothing gives back its page number and
	 * the flags that hold the timed refresh and the send button.
	 */
	private void requestFailed(int requestType){
		// Example: a load more moves pageCount from 3 to 4; if it fails, this puts it back to 3,
		// so the next tap asks for page 4 again. A failure of type 0 changes nothing.
		if(requestType == -1){
			pageCount--;
			isOnloadMoreCanRefreshed = false;
		}else if(requestType == -3){
			isSendableCanRefreshed = false;
			isCanSendable = false;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The activity finishes first, then the soft keyboard is hidden so it does not stay open
		// over the previous screen.
		case R.id.imgBtnFunction1Id:
			finish();
			InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if(im.isActive()){
				im.hideSoftInputFromWindow(emotionImg.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
			break;
		case R.id.reclickLoadingId:
			// The full progress display comes back only when the list is empty; the same page
			// number is requested again as a first load.
			if(msgLists != null && msgLists.size() == 0){
				showProgress();
			}
			reClickLoadingText.setVisibility(View.GONE);
			requestWeb2MsgDetail(userId,token,pageCount,0);
			break;
		// Tapping the edit box closes an open emoticon panel so the keyboard can take its place.
		case R.id.msgDetailEditId: //点击编辑框
			if(viewPageLayout != null && viewPageLayout.getVisibility()==View.VISIBLE){
				emotionImg.setImageResource(R.drawable.tab_emotion_selector);	
				Animation alphaAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha_msganimation_out);
				viewPageLayout.startAnimation(alphaAnimation);
				viewPageLayout.setVisibility(View.GONE);
				isEmotionPanelVisible = false;
			}
			break;
		case R.id.emotionImgId: //底部面板隐藏与显示管理
			// Opening the panel hides the keyboard first; closing it animates the panel out and
			// toggles the keyboard back on.
			if(!isEmotionPanelVisible){
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if(imm.isActive())
					imm.hideSoftInputFromWindow(emotionImg.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				emotionImg.setImageResource(R.drawable.tab_soft_selector);
				Animation alphaAnimation = AnimationUtils.loadAnimation(MsgDetialActivity.this, R.anim.alpha_msganimation_in);
				viewPageLayout.startAnimation(alphaAnimation);
				viewPageLayout.setVisibility(View.VISIBLE);
			}else
			{
				emotionImg.setImageResource(R.drawable.tab_emotion_selector);
				Animation alphaAnimation = AnimationUtils.loadAnimation(MsgDetialActivity.this, R.anim.alpha_msganimation_out);
				viewPageLayout.startAnimation(alphaAnimation);
				viewPageLayout.setVisibility(View.GONE);
				
				//被隐藏的情况下，弹出输入键盘
				InputMethodManager inputMethodManager =(InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
			}
			// The flag flips after either branch has run.
			isEmotionPanelVisible = isEmotionPanelVisible?false:true;
			break;
		case R.id.sendLayoutId:
		case R.id.sendBtnId:
			// strMaps is cleared on every tap, even when there is no network or the tap is
			// ignored.
			strMaps.clear();
			// Without a network, the send tap does nothing and shows no message.
			boolean isNetFlag = HttpUtil.checkReqestNetworkState(this);
			if(isNetFlag){
				Editable editable = writeEdit.getText();
				// 点击太快，控制
				if(isCanSendable == true || editable == null || "".equals(editable.toString())){
					return ;
				}
				isCanSendable = true;
				// Set only once a send really starts, so the timer stops refreshing while it is in
				// flight; an empty or refused tap leaves the refresh running.
				isSendableCanRefreshed = true;
				// Reset so that the reload for code 4 asks for page 1, which replaces the list in
				// the -3 branch.
				pageCount = 1;
				//展示动画
				showSendBar();
				requestSendMsg(editable.toString().trim()); 
			}
			break;
		case R.id.msgDetailLoadmoreId:
			onLoadMore();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 点击加载更多
	 */
	private void onLoadMore(){
		// Advances the page before the request, for example from 1 to 2. The flag set below pauses
		// the timer until the result arrives or requestFailed clears it.
		pageCount++;
		strMaps.clear();
		isOnloadMoreCanRefreshed = true;
		setShowProgressBarVisiable(View.VISIBLE);
		requestWeb2MsgDetail(userId,token,pageCount,-1);
	}
	
	/**
	 * Created on the UI thread, so every result from the pool threads and the timer is handled
	 * here on the UI thread. Codes: 0 first load or reload, -1 load more, -2 timed refresh, -3
	 * reload after a send, 4 send accepted, 5 send refused or failed, 1 and 2 request failed (1
	 * carries the request type in arg1).
	 */
	Handler handler = new Handler(){
		@SuppressWarnings("unchecked")
		public void handleMessage(android.os.Message msg) {
			refreshHand(msg);
		}
	};
	
	/**
	 * Runs on the UI thread for every code that the handler comment lists.
	 */
	protected void refreshHand(android.os.Message msg) {
		switch (msg.what) {
		case -1:
			// 加载更多数据后刷新
			stopProgressBar();
			stopSendProgressBar();
			setShowProgressBarVisiable(View.GONE);
			ArrayList<MsgDetailEntity> moreMsgLists = (ArrayList<MsgDetailEntity>) msg.obj;
			// pageCount has already been advanced by onLoadMore; an empty page hides the header so
			// no further pages are requested, and lets the timer refresh again.
			if(moreMsgLists == null || moreMsgLists.size() ==0){
				isOnloadMoreCanRefreshed = false;
				setHeadViewVisiable(View.GONE);
				return ;
			}
			reClickLoadingText.setVisibility(View.GONE);
			// The page-size limit is 20: a full page of 20 or more keeps the header so another
			// page can be asked for, and 7 entries, for example, hide it as the last page.
			int size = moreMsgLists.size();
			if(size > 0 && size < 20){
				refreshLoadAdapter(moreMsgLists);
				setHeadViewVisiable(View.GONE);
			}else if(size >= 20){
				setHeadViewVisiable(View.VISIBLE);
				refreshLoadAdapter(moreMsgLists);
			}
			break;
		// A null list means the reply could not be used and shows a toast. An empty list changes
		// nothing, so any retry text stays as it was.
		case 0:
			stopProgressBar();
			stopSendProgressBar();
			setShowProgressBarVisiable(View.GONE);
			ArrayList<MsgDetailEntity> loadMsgLists = (ArrayList<MsgDetailEntity>)msg.obj;
			if(loadMsgLists == null){
				showToast(R.string.webdataerror);
			}else{
				if(loadMsgLists.size() != 0){
				reClickLoadingText.setVisibility(View.GONE);
					int msgListsSize = loadMsgLists.size();
					if(msgListsSize > 0 && msgListsSize < 20){
						refreshAdapter(loadMsgLists);
						setHeadViewVisiable(View.GONE);
					}else if(msgListsSize >= 20){
						setHeadViewVisiable(View.VISIBLE);
						refreshAdapter(loadMsgLists);
					}
				}
			}
			break;
		// A timed refresh appends messages newer than the last one shown. An empty result means
		// nothing is new and leaves the list and strMaps untouched.
		case -2: // 定时获取最新数据后刷新
			stopSendProgressBar();
			setShowProgressBarVisiable(View.GONE);
			ArrayList<MsgDetailEntity> refreshloadMsgLists = (ArrayList<MsgDetailEntity>)msg.obj;
			if(refreshloadMsgLists == null || refreshloadMsgLists.size() == 0){
				return ;
			}
			int refreshListSize = refreshloadMsgLists.size();
			strMaps.clear();
			if(refreshListSize > 0 && refreshListSize < 20){
				refreshAdapter(refreshloadMsgLists);
				setHeadViewVisiable(View.GONE);
			}else if(refreshListSize >= 20){
				setHeadViewVisiable(View.VISIBLE);
				refreshAdapter(refreshloadMsgLists);
			}
			break;
		// The message was accepted, so the thread is reloaded from pageCount, which the send set
		// to 1, with type -3.
		case 4:
			//--发送成功后重新请求数据
			requestWeb2MsgDetail(userId,token,pageCount,-3);
			break;
		// The send flags and the edit box are reset before the result is checked, so they are
		// cleared even when the reload returns no entries.
		case -3:
			isSendableCanRefreshed = false;
			isCanSendable = false;
			stopSendProgressBar();
			setShowProgressBarVisiable(View.GONE);
			if(writeEdit != null){
				writeEdit.setText(null);
			}
			ArrayList<MsgDetailEntity> sendloadMsgLists = (ArrayList<MsgDetailEntity>)msg.obj;
			if(sendloadMsgLists == null || sendloadMsgLists.size() ==0){
				setHeadViewVisiable(View.GONE);
				return ;
			}
			int sendSize = sendloadMsgLists.size();
			if(sendSize > 0 && sendSize < 20){
				refreshSendAdapter(sendloadMsgLists);
				setHeadViewVisiable(View.GONE);
			}else if(sendSize >= 20){
				setHeadViewVisiable(View.VISIBLE);
				refreshSendAdapter(sendloadMsgLists);
			}
			break;
		// arg1 carries the failed request type so requestFailed can undo what that type set.
		case 1:
			//--進度條不顯示
			stopProgressBar();
			stopSendProgressBar();
			requestFailed(msg.arg1);
			break;
		case 5:
			// The send was refused or failed: the text stays for another try, and sending and the
			// timed refresh work again.
			requestFailed(-3);
			stopSendProgressBar();
			break;
		// Shows the retry text only when nothing is loaded, then the data-error toast.
		case 2:
			stopProgressBar();
			stopSendProgressBar();
			if(msgLists.size()==0){
				reClickLoadingText.setVisibility(View.VISIBLE);
			}
			showToast(R.string.webdataerror);
			break;
		default:
			break;
		}
	}
	
	/**
	 * 发送后刷新msgadapter
	 * @param sendloadMsgLists 发送后获取的数据
	 */
	private void refreshSendAdapter(ArrayList<MsgDetailEntity> sendloadMsgLists){
		//--发送数据以后，用最新数据替换列表
		msgLists.clear();
		msgLists.addAll(sendloadMsgLists);
		msgAdapter.setMsgList(msgLists);
		msgAdapter.notifyDataSetChanged();
		msgDetailListview.setSelection(msgAdapter.getCount());
	}
	
	/**
	 * 第一次进入，或者定时获取最新数据后刷新msgadapter
	 * @param loadMsgLists 新数据
	 */
	private void refreshAdapter(ArrayList<MsgDetailEntity> loadMsgLists){
		// Appends to the end and scrolls to the bottom. This serves both the first page and the
		// newer messages from a timed refresh.
		msgLists.addAll(loadMsgLists);
		msgAdapter.setMsgList(msgLists);
		msgAdapter.notifyDataSetChanged();
		msgDetailListview.setSelection(msgAdapter.getCount());
		// The flag makes sure the refresh task is scheduled only once, whichever of first load and
		// timed refresh arrives first; onRestart schedules it again on its new timer.
		if(!isFirstLoadingCanRefreshed){
			refreshTimer();
			isFirstLoadingCanRefreshed = true;
		}
	}
	
	/**
	 * 刷新完更多数据跟新momgadapter适配器
	 */
	private void refreshLoadAdapter(ArrayList<MsgDetailEntity> loadMsgLists) {
		// Older messages go in front. With 20 of them, the header is at position 0 and the new
		// ones take positions 1 to 20, so selecting 20 puts the newest of the older batch at the
		// top, just above what was shown before.
		msgLists.addAll(0,loadMsgLists);
		msgAdapter.setMsgList(msgLists);
		msgAdapter.notifyDataSetChanged();
		msgDetailListview.setSelection(20);
		isOnloadMoreCanRefreshed = false;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Each emoticon cell carries its text in its tag; that text is appended to the end of the
		// edit box.
		String content = (String)view.getTag();
		writeEdit.append(content);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int index) {
		if(index == 0){
			for(int i=0; i<mListViews.size(); i++){
				if(i == 0){
					circleLayout.getChildAt(i).setBackgroundResource(R.drawable.search_radio_sel);
				}else{
					circleLayout.getChildAt(i).setBackgroundResource(R.drawable.search_radio);
				}
			}
		}else if(index == 1){
			for(int i=0; i<mListViews.size(); i++){
				if(i == 1){
					circleLayout.getChildAt(i).setBackgroundResource(R.drawable.search_radio_sel);
				}else{
					circleLayout.getChildAt(i).setBackgroundResource(R.drawable.search_radio);
				}
			}
		}
		initLayout(mListViews.get(index), index);
	}

	/**
	 * 定时器任务：首次加载到数据后启动，定时请求最新消息
	 */
	private void refreshTimer(){
		// After onStop the timer is null, so nothing is scheduled until onRestart builds a new
		// one.
		if(timer != null){
			timer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					if(isOnloadMoreCanRefreshed){
						// 加载更多或发送操作执行完后才能自动刷新数据
						return ;
					}
					if(isSendableCanRefreshed){
						return ;
					}
					boolean isNetFlag = HttpUtil.checkReqestNetworkState(MsgDetialActivity.this);
					if(isNetFlag){
						//--请求最新信息
						manager.addTask(new Runnable(){
							@Override
							public void run() {
								if(userId != null && !"".equals(userId)){
									// The task runs off the UI thread, so the progress bar is
									// shown through handler.post.
									handler.post(new Runnable(){
										@Override
										public void run() {
											setShowProgressBarVisiable(View.VISIBLE);
										}
									});
									request2getNewestDataweb(userId,token,1);
								}
							}
						});
					}
				}
			},30*1000, 15*1000);
		}
	}
	
	/**
	 * 定时请求最新数据
	 * @param userId 用户id
	 * @param token 用户认证
	 * @param page 页码
	 */
	private void request2getNewestDataweb(final String userId,final String token,final int page){
		// Uses the message id of the adapter's last entry as the point after which newer messages
		// are asked for. Any exception ends this attempt with nothing posted, and the next tick
		// tries again.
		try {
			MsgDetailEntity detailEntity = msgAdapter.getItem(msgAdapter.getCount() -1); // 当前最新消息的message
			String biggerMessageId = detailEntity.getMessageId(); // 最大消息id
			String msgContent = UrlUtils.getMsgNewestJsonUrl(userId, token, biggerMessageId);
			String jsContent = HttpUtil.SendRequest(this, msgContent,"Message.aspx");
			JsonParserUtil.parseMsgDetailData(jsContent, new ParseCallBack<ArrayList<MsgDetailEntity>>() {
				@Override
				public void parseJson(ArrayList<MsgDetailEntity> entities) {
					Message msg = Message.obtain();
					msg.obj = entities;
					msg.what = -2;
					handler.sendMessage(msg);
				}
			});
		} catch (Exception e) {
		}
	}
	
	/**
	 * 发送内容信息
	 * @param sendContent 发送内容
	 */
	private void requestSendMsg(final String sendContent) {
		// Runs on a pool thread. A reply containing the text "参数不对" counts as refused (code 5),
		// any other reply counts as accepted (code 4), and an IOException is reported as code 5.
		manager.addTask(new Runnable(){
			@Override
			public void run() {
				String msgContent = UrlUtils.getMsgSendJsonUrl(userId, sendContent, token);
				try {
					String result = HttpUtil.SendRequest(MsgDetialActivity.this, msgContent,"Message.aspx");
					int parseStrResult = result.indexOf("参数不对");
					if(parseStrResult == -1){
						handler.sendEmptyMessage(4);
					}else{
						handler.sendEmptyMessage(5);
					}
				} catch (IOException e) {
					handler.sendEmptyMessage(5);
				}
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isHandled;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(viewPageLayout != null && emotionImg !=null  && viewPageLayout.getVisibility()==View.VISIBLE){
				Animation alphaAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha_msganimation_out);
				viewPageLayout.startAnimation(alphaAnimation);
				viewPageLayout.setVisibility(View.GONE);
				emotionImg.setImageResource(R.drawable.tab_emotion_selector);
				isEmotionPanelVisible = false;
			}else{
				finish();
			}
			isHandled = true;
		}else{
			isHandled = super.onKeyDown(keyCode, event);
		}
		
		return isHandled;
	}

}
