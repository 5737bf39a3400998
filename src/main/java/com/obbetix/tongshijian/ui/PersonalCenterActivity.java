/*
 * Shows one user's profile counters, avatar and a paged list of their fragments, with
 * pull-to-refresh and load-more. The user id comes from the "useId" extra and the token from the
 * "userInfo" preferences. request2Data queues a profile task and a page-1 list task on the shared
 * thread pool. Each worker does a blocking HTTP call, parses the reply and posts a Message whose
 * what code (0 to 7) picks the branch refreshHand runs on the main thread. fragList is owned here
 * and shared with the adapter. pageCount and isOnload decide whether a list reply is appended or
 * replaces the list, and a profile with a positive fragment count starts a third task that fetches
 * the avatar bytes.
 */
package com.obbetix.tongshijian.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obbetix.tongshijian.adapter.MyFragmentsAdapter;
import com.obbetix.tongshijian.config.GlobleData;
import com.obbetix.tongshijian.domian.AllUserEntity;
import com.obbetix.tongshijian.domian.PersonalEntity;
import com.obbetix.tongshijian.domian.PersonalInfoEntity;
import com.obbetix.tongshijian.domian.PersonalMyFragmentEntity;
import com.obbetix.tongshijian.interf.ParseCallBack;
import com.obbetix.tongshijian.util.CommonUtil;
import com.obbetix.tongshijian.util.Constant;
import com.obbetix.tongshijian.util.HttpUtil;
import com.obbetix.tongshijian.util.ImageUtil;
import com.obbetix.tongshijian.util.JsonParserUtil;
import com.obbetix.tongshijian.util.StoutUtils;
import com.obbetix.tongshijian.util.ThreadPoolManager;
import com.obbetix.tongshijian.util.UrlUtils;
import com.obbetix.tongshijian.widget.PersonalInfoListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Personal homepage: shows a user's profile counters and fragment list.
 */
public class PersonalCenterActivity extends Activity implements PersonalInfoListView.IXListViewListener,AdapterView.OnItemClickListener,View.OnClickListener{
	
	private PersonalInfoListView mListView;
	/**
	 * Header row inflated from fragment_list_layout. It holds the avatar, the name and the
	 * counters, so those widgets are found on it rather than on the activity layout.
	 */
	private View view;
	private MyFragmentsAdapter adapter;
	private ImageView avatarImg;
	private TextView attedText, attingText, restoreText, showCountText,reClickLoadingText, avatarTxt;
	/**
	 * Last avatar shown; onDestroy recycles it.
	 */
	private Bitmap bitmap;
	private String token = null;
	/**
	 * One-based page index. onLoadMore raises it, refresh, onNewIntent and onRestart reset it to
	 * 1, and a failed reply (code 2) lowers it while it is above 1.
	 */
	private int pageCount = 1;//list page index
	/**
	 * isOnload true means the next list reply is appended to fragList; false means it replaces it.
	 */
	private boolean isRefresh,isOnload;
	/**
	 * Every distinct user name seen in list replies so far; it is handed to the adapter with each
	 * page.
	 */
	ArrayList<String> allUserNames = new ArrayList<String>();
	private ProgressBar dialogBar,loadingBar;
	private ImageButton topImg;
	private ThreadPoolManager manager;
	/**
	 * Id of the profile being shown, read from the "useId" extra in initWidge and onNewIntent.
	 */
	private String UserID =  null;
	/**
	 * Backing list handed to the adapter. Whether it is empty decides whether the retry text is
	 * shown after an error.
	 */
	private ArrayList<PersonalMyFragmentEntity> fragList = new ArrayList<PersonalMyFragmentEntity>();
	/**
	 * Created on the main thread, so refreshHand runs on the UI thread even though the requests
	 * post to it from pool threads.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			refreshHand(msg);
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//register this activity
		GlobleData.multyActivitys.add(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_center);
		initWidge();
	}
	//init widgets
	private void initWidge(){
		Constant.isCanOnclicked = true;
		ImageButton backImg = (ImageButton) findViewById(R.id.imgBtnFunction1Id);
		backImg.setBackgroundResource(R.drawable.tab_back_selector);
		backImg.setVisibility(View.VISIBLE);
		backImg.setOnClickListener(this);
		ImageButton homeImg = (ImageButton) findViewById(R.id.imgBtnFunction2Id);
		homeImg.setBackgroundResource(R.drawable.tab_homeselector_selector);
		homeImg.setVisibility(View.VISIBLE);
		homeImg.setOnClickListener(this);
		// Both progress bars stay visible until the first reply or error hides them.
		startProgressNoticefy();
		showLoadingProgress();
		topImg = (ImageButton) findViewById(R.id.click2TopImgId);
		topImg.setOnClickListener(this);
		TextView topTxt = (TextView) findViewById(R.id.topTextContentId);
		topTxt.setText(R.string.personnal_homepage);
		SharedPreferences sharedPreferences = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		token = sharedPreferences.getString("token", null);
		// The stored token is also published to Constant.TOKEN for other code to read.
		Constant.TOKEN = token;
		Intent intent = getIntent();
		if(intent != null){
			UserID = intent.getStringExtra("useId");
		}
		// Inflated with no parent because addHeaderView below attaches it to the list.
		view = LayoutInflater.from(this).inflate(R.layout.fragment_list_layout, null);
		avatarImg = (ImageView) view.findViewById(R.id.avatorPImgId);
		avatarTxt = (TextView) view.findViewById(R.id.avatarTextId);
		reClickLoadingText = (TextView) findViewById(R.id.reclickLoadingId);
		reClickLoadingText.setOnClickListener(this);
		attedText = (TextView) view.findViewById(R.id.attentionedTextId);
		attingText = (TextView) view.findViewById(R.id.attentioningTextId);
		restoreText = (TextView) view.findViewById(R.id.restoreTextId);
		showCountText = (TextView) view.findViewById(R.id.showInfoTextId);
		mListView = (PersonalInfoListView) findViewById(R.id.defListViewId);
		mListView.requestFocus();
		mListView.setFocusable(true);
		mListView.setItemsCanFocus(true);
		mListView.setFocusableInTouchMode(true);
		mListView.addHeaderView(view);
		mListView.setOnItemClickListener(this);
		mListView.setXListViewListener(this);
		// Load-more stays off until a page of 20 or more items arrives (see code 4 in
		// refreshHand).
		mListView.setPullLoadEnable(false);
		adapter = new MyFragmentsAdapter(this,handler,false,mListView,fragList);
		mListView.setAdapter(adapter);
		LinearLayout storeLayout = (LinearLayout) view.findViewById(R.id.personalrestoreInfoId);
		String myId = sharedPreferences.getString("UserID", null);
		// The restore entry is shown and made clickable only when the stored "UserID" equals the
		// profile's id, that is, on the user's own page. Otherwise it keeps its layout visibility
		// and gets no listener.
		if(myId != null && myId.equals(UserID)){
			storeLayout.setVisibility(View.VISIBLE);
			storeLayout.setOnClickListener(this);
		}
		view.findViewById(R.id.personalAttentionedInfoId).setOnClickListener(this);
		view.findViewById(R.id.personalAttentiongingInfoId).setOnClickListener(this);
		view.findViewById(R.id.personalDetailInfoId).setOnClickListener(this);
		manager = ThreadPoolManager.getInstance();
		request2Data();
	}
	private void request2Data(){
		// Offline skips both requests and posts code 7 (network toast); a missing or empty id
		// posts code 6.
		boolean isNetFlag = HttpUtil.checkReqestNetworkState(this);
		if(isNetFlag){
			if(UserID != null && !"".equals(UserID)){
				// The profile and page 1 of the list are fetched as separate pool tasks, so their
				// replies may reach the handler in either order.
				requestWeb(0, 0, token, UserID);
				requestWeb(1, 1, token, UserID);
			}else{
				handler.sendEmptyMessage(6);
				if(fragList.size() == 0){
					reClickLoadingText.setVisibility(View.VISIBLE);
				}
			}
		}else{
			if(fragList.size() == 0){
				reClickLoadingText.setVisibility(View.VISIBLE);
			}
			handler.sendEmptyMessage(7);
		}
	}
	private void startProgressNoticefy(){
		// The bar is looked up once and reused on later calls.
		if(dialogBar == null){
			dialogBar = (ProgressBar) findViewById(R.id.progressbarId);
		}
		dialogBar.setVisibility(View.VISIBLE);
	}
	private void stopProgressBar(){
		if(dialogBar != null){
			dialogBar.setVisibility(View.GONE);
		}
	}
	@Override
	protected void onResume() {
		Constant.isCanOnclicked = true;
		super.onResume();
	}
	//show loading progress bar
	private void showLoadingProgress(){
		// Looked up again on each call, so stopLoadingProgressBar can find it after any show.
		loadingBar = (ProgressBar) findViewById(R.id.showprogressbarId);
		loadingBar.setVisibility(View.VISIBLE);
	}
	//hide loading progress bar
	private void stopLoadingProgressBar(){
		if(loadingBar != null && loadingBar.getVisibility() == View.VISIBLE){
			loadingBar.setVisibility(View.GONE);
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgBtnFunction1Id://back
			finish();
			break;
		case R.id.imgBtnFunction2Id://home
			skipMainActiivity();
			break;
		case R.id.reclickLoadingId://request failed, retry
			// Retry hides the retry text, shows both bars and runs the same requests as the first
			// load.
			reClickLoadingText.setVisibility(View.GONE);
			startProgressNoticefy();
			showLoadingProgress();
			request2Data();
			break;
		case R.id.click2TopImgId://scroll to top
			if(mListView != null){
				// Selecting position 0 scrolls back to the header row.
				mListView.setSelection(0);
			}
			break;
		case R.id.personalDetailInfoId://user details
			// Details open only once a user id is known; otherwise a "wait" toast is shown.
			if(UserID != null && !"".equals(UserID)){
				Intent detailIntent = new Intent();
				detailIntent.setClass(this, PersonalDetailInfoActivity.class);
				detailIntent.putExtra("useId", UserID);
				detailIntent.putExtra("token", token);
				startActivity(detailIntent);
			}else{
				StoutUtils.showToast(this, R.string.waitparam);
			}
			break;
		case R.id.personalrestoreInfoId://restore
			skipRestoreActivity();
			break;
		case R.id.personalAttentionedInfoId:
			skipAttentionSurface(Constant.FANS);
			break;
		case R.id.personalAttentiongingInfoId:
			skipAttentionSurface(Constant.MYATTENTION);
			break;
		default:
			break;
		}
	}
	
	private void skipRestoreActivity(){
		Intent intent = new Intent();
		intent.putExtra("token", token);
		intent.setClass(this,RestoreActivity.class);
		// Launched in a new task. It is reachable only from the restore entry, which is wired up
		// on the user's own profile.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	//open the attention list in FansActivity
	private void skipAttentionSurface(int listType){
		if(UserID != null && !"".equals(UserID)){
			Intent intent = new Intent();
			switch (listType) {
			case Constant.MYATTENTION:
				intent.putExtra("frompersonalcenteractivity", Constant.MYATTENTION);
				break;
			case Constant.FANS:
				intent.putExtra("frompersonalcenteractivity", Constant.FANS);
				break;
			default:
				break;
			}
			intent.setClass(this, FansActivity.class);
			intent.putExtra("useId", UserID);
			intent.putExtra("token", token);
			startActivity(intent);
		}else
			StoutUtils.showToast(this, R.string.waitparam);;
	}
	/**
	 * Type 0 queues the profile request and type 1 the list page; other types queue a task that
	 * does nothing. The page number is captured as a final argument, so a later change to the
	 * pageCount field does not alter a task already queued.
	 */
	private void requestWeb(final int type,final int pageCount,final String token,final String userId){
		manager.addTask(new Runnable() {
			@Override
			public void run() {
				switch (type) {
				case 0://profile info
					requestPersonalWebData(token, userId);
					break;
				case 1://fragment list
					requestPersonalListData(pageCount, token, userId);
					break;
				default:
					break;
				}	
			}
		});
	}
	/**
	 * Avatar overload: type is not read. msg is obtained on the main thread and filled in by the
	 * worker.
	 */
	private void requestWeb(int type, final Message msg,final PersonalInfoEntity entity){
		manager.addTask(new Runnable() {
			@Override
			public void run() {
				requestUserImg(msg, entity);
			}
		});
	}
	//request profile data
	private void requestPersonalWebData(String token,String userID){
		// Needs both the token argument and the UserID field to be non-empty; otherwise code 3 is
		// posted and no request is sent.
		if(token != null && !"".equals(token) && UserID != null && !"".equals(UserID)){
			try {
				String userprofile = "userprofile";
				String data = UrlUtils.getUserProfile(userprofile, userID, token);
				String result = HttpUtil.SendRequest(this, data, "User.aspx");
				// The callback posts code 0 with the parsed entity. A null entity is handled in
				// refreshHand as a data error.
				JsonParserUtil.parsePersonal(result, new ParseCallBack<PersonalInfoEntity>() {
					@Override
					public void parseJson(PersonalInfoEntity entity) {
						Message msg = Message.obtain();
						msg.obj = entity;
						msg.what = 0;
						handler.sendMessage(msg);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure in building the request, sending it or parsing the reply becomes
				// code 2.
				handler.sendEmptyMessage(2);
			}
		}else{
			handler.sendEmptyMessage(3);//missing token or user id
		}
	}
	/**
	 * Downloads the head photo bytes and posts them as code 1. A failure posts code 2, which also
	 * hides the bars and rolls a load-more page back.
	 */
	private void requestUserImg(Message msg,PersonalInfoEntity entity){
		try {
			String avatarUrl = entity.getHeadPhoto();
			byte[] data = HttpUtil.getPhotoByWeb(avatarUrl);
			msg.what = 1;
			msg.obj = data;
			handler.sendMessage(msg);
		} catch (Exception e) {
			handler.sendEmptyMessage(2);
		}
	}
	
	//request fragment list data
	private void requestPersonalListData(int pageCount,String token,String userId){
		// Only the token is checked here; the user id goes into the URL as given.
		if(token != null && !"".equals(token)){
			try {
				String requestUserListUrl = UrlUtils.getListViewPageUrl(pageCount, token, userId);
				String result = HttpUtil.SendRequest(this, requestUserListUrl, "Fragments.aspx");
				// The parser does not call back for an empty page, so that page is posted here.
				if("[]".equals(new JSONObject(result).getString("data"))){
					PersonalEntity empty = new PersonalEntity();
					empty.setEntitys(new ArrayList<PersonalMyFragmentEntity>());
					empty.setAllUserLists(new ArrayList<AllUserEntity>());
					Message msg = Message.obtain();
					msg.getData().putParcelable("personalentity", empty);
					msg.what = 4;
					handler.sendMessage(msg);
				}
				// A null parse result posts code 5 instead of a page.
				JsonParserUtil.parseMyFragment(result,new ParseCallBack<PersonalEntity>() {
					@Override
					public void parseJson(PersonalEntity t) {
						Message msg = Message.obtain();
						if(t != null){
							msg.getData().putParcelable("personalentity", t);
							msg.what = 4;
							handler.sendMessage(msg);
						}else{
							handler.sendEmptyMessage(5);
						}
					}
				});
			}catch (Exception e) {
				handler.sendEmptyMessage(2);
				e.printStackTrace();
			}
		}else{
			handler.sendEmptyMessage(3);//missing token
		}
	}
	
	@SuppressWarnings("unused")
	private void refreshHand(Message msg){
		switch (msg.what) {
		case 0:
			PersonalInfoEntity entity = (PersonalInfoEntity) msg.obj;
			// Spinners are stopped here only on failure; on success the list reply (code 4) stops
			// them.
			if(entity == null){//failed
				stopProgressBar();
				stopLoadingProgressBar();
				StoutUtils.showToast(this, R.string.webdataerror);
			}else{
				// Each counter shows "0" when its value is null or empty.
				String attentionMeCount = entity.getAttentionMe();
				if(attentionMeCount != null && !"".equals(attentionMeCount)){
					attedText.setText(attentionMeCount);
				}else{
					attedText.setText("0");
				}
				String myAttentionMeCount = entity.getMyAttention();
				String restoreCount = entity.getRestoreCount();
				String showFragmentCount = entity.getFragmentCount();
				String userName = entity.getUserName();
				if(userName != null && !"".equals(userName)){
					// Names longer than three characters get width 100 and text size 14. For
					// example, a five-character name is shrunk, while a three-character one keeps
					// the layout size.
					if(userName.length()>3){
						avatarTxt.setWidth(100);
						avatarTxt.setTextSize(14);
					}
					avatarTxt.setText(userName);
				}else{
					// Fixed default text when the profile has no name.
					avatarTxt.setText("\u9ed8\u8ba4");
				}
				 
				if(myAttentionMeCount != null && !"".equals(myAttentionMeCount)){
					attingText.setText(myAttentionMeCount);
				}else{
					attingText.setText("0");
				}
				if(restoreCount != null && !"".equals(restoreCount)){
					restoreText.setText(restoreCount);
				}else{
					restoreText.setText("0");
				}
				if(showFragmentCount != null && !"".equals(showFragmentCount))
				{
					showCountText.setText(showFragmentCount);
					// The avatar is fetched only for a positive fragment count, for example "3". A
					// count of "0" instead stops all indicators and, with an empty list, shows a
					// fixed no-data text in the retry view.
					if(Integer.parseInt(showFragmentCount)>0){
						Message message = Message.obtain();
						requestWeb(2, message, entity);
					}else{
						stopProgressBar();
						stopLoadingProgressBar();
						stopNotifySign();
						if(fragList.size() == 0){
							reClickLoadingText.setText("\u6682\u65e0\u6570\u636e\u54e6");
							reClickLoadingText.setVisibility(View.VISIBLE);
						}
					}
				}else{
					// With no count, the counter reads "0" and an empty list shows a fixed error
					// text in the retry view.
					showCountText.setText("0");
					stopProgressBar();
					stopLoadingProgressBar();
					stopNotifySign();
					if(fragList.size() == 0){
						reClickLoadingText.setText("\u6570\u636e\u51fa\u9519\u4e86,\u5237\u65b0\u91cd\u8bd5...");
						reClickLoadingText.setVisibility(View.VISIBLE);
					}
				}
			}
			break;
		case 1:
			byte[] data = (byte[]) msg.obj;
			// Bytes that do not decode give a null bitmap, and the avatar is left unchanged.
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			if(bitmap != null){
				// The decoded bitmap is passed through ImageUtil.getRCB with 6.0f. Its result
				// replaces the field, so that result is the one onDestroy recycles.
				bitmap = ImageUtil.getRCB(bitmap, 6.0f);
				avatarImg.setImageBitmap(bitmap);
			}
			break;
		case 2:
			stopProgressBar();
			stopLoadingProgressBar();
			stopNotifySign();
			// A failed load-more asks for the same page again next time.
			if(pageCount > 1){
				pageCount--;
			}
			if(fragList.size() == 0){
				reClickLoadingText.setVisibility(View.VISIBLE);
			}
			StoutUtils.showToast(this, R.string.errorrequest);
			break;
		case 3:
			// Missing token or id: stop indicators, offer retry if nothing is listed, and show the
			// parameter-error toast.
			stopProgressBar();
			stopLoadingProgressBar();
			stopNotifySign();
			if(fragList.size() == 0){
				reClickLoadingText.setVisibility(View.VISIBLE);
			}
			StoutUtils.showToast(this, R.string.errorparam);
			break;
		case 4:
			stopProgressBar();
			stopLoadingProgressBar();
			// Both bars are hidden before the page is checked, whether it holds data or not.
			PersonalEntity personalEntity = msg.getData().getParcelable("personalentity");
			if(personalEntity == null){
				stopNotifySign();
				StoutUtils.showToast(this, R.string.errorrequest);
			}else{
				ArrayList<PersonalMyFragmentEntity> entityList = personalEntity.getEntitys();
				// A page with no item list counts as a data error and leaves the current list
				// unchanged.
				if(entityList == null){
					StoutUtils.showToast(this, R.string.webdataerror);
					if(fragList.size() == 0){
						reClickLoadingText.setVisibility(View.VISIBLE);
					}
					stopNotifySign();
				}else{
					// A non-empty list hides the retry text. An empty one leaves it, so the "no data"
					// text that a profile with no fragments shows stays.
					if(entityList.size() > 0){
						reClickLoadingText.setVisibility(View.GONE);
					}
					int size = entityList.size();
					ArrayList<AllUserEntity> allUser = personalEntity.getAllUserLists();
					// Merges this page's user names into allUserNames without duplicates. For
					// example, names [a, b] followed by a page with [b, c] give [a, b, c].
					for (int i = 0; i < allUser.size(); i++) {
						AllUserEntity allUserEntity = allUser.get(i);
						String userName = allUserEntity.getUserName();
						if(!allUserNames.contains(userName)){
							allUserNames.add(userName);
						}
					}
					// Pages hold at most 20 items. A page of 20 turns load-more on, while a
					// shorter page, such as 7 items, is taken as the last and turns it off.
					if(size < 20){
						refreshAdapter(entityList,allUser,allUserNames);
						mListView.setPullLoadEnable(false);
					}else if(size >= 20){
						mListView.setPullLoadEnable(true);
						refreshAdapter(entityList,allUser,allUserNames);
					}
				}
			}
			break;
		case 5:
			// Codes 5, 6 and 7 stop both bars and offer retry when nothing is listed. They differ
			// only in the toast shown.
			stopProgressBar();
			stopLoadingProgressBar();
			if(fragList.size() == 0){
				reClickLoadingText.setVisibility(View.VISIBLE);
			}
			StoutUtils.showToast(this, R.string.errorparam);
			break;
		case 6:
			stopProgressBar();
			stopLoadingProgressBar();
			if(fragList.size() == 0){
				reClickLoadingText.setVisibility(View.VISIBLE);
			}
			StoutUtils.showToast(this, R.string.errorparam);
			break;
		case 7:
			stopProgressBar();
			stopLoadingProgressBar();
			if(fragList.size() == 0){
				reClickLoadingText.setVisibility(View.VISIBLE);
			}
			StoutUtils.showToast(this, R.string.checknetstate);
			break;
		default:
			break;
		}
	}
	//go to the main page, finishing all tracked activities
	private void skipMainActiivity(){
		// Finishes every tracked activity, this one included, and empties the list before opening
		// MainActivity.
		List<Activity> multyActivitys = GlobleData.multyActivitys;
		Iterator<Activity> iterator = multyActivitys.iterator();
		while(iterator.hasNext()){
			Activity activity = iterator.next();
			if(activity != null){
				activity.finish();
			}
		}
		multyActivitys.clear();
		Intent intent = new Intent();
		intent.setClass(this,MainActivity.class);
		startActivity(intent);
	}
	private void refreshAdapter(ArrayList<PersonalMyFragmentEntity> entityList,ArrayList<AllUserEntity> atusers,ArrayList<String> allUserNames){
		// On load-more the adapter gets the accumulated fragList. On refresh fragList is reset to
		// the page, the adapter gets the page list itself, and onLoad2Data stops the pull
		// indicator and updates the refresh time.
		if(isOnload){//load more: append
			fragList.addAll(entityList);
			stopNotifySign();
			adapter.setFraglist(fragList,atusers,allUserNames);
			adapter.notifyDataSetChanged();
		}else{//refresh: replace
			fragList.clear();
			fragList.addAll(entityList);
			onLoad2Data();
			adapter.setFraglist(entityList,atusers,allUserNames);
			adapter.notifyDataSetChanged();
		}
	}
	@Override
	public void onRefresh() {
		// Refresh always asks for page 1 with isOnload false, so its reply replaces the list.
		// Offline it only stops the indicators and shows a toast.
		boolean isNetFlag = HttpUtil.checkReqestNetworkState(this);
		isRefresh = true;
		if(isNetFlag){
			isOnload = false;
			pageCount = 1;
			showLoadingProgress();
			requestWeb(1, pageCount, token, UserID);
		}else{
			stopNotifySign();
			stopLoadingProgressBar();
			StoutUtils.showToast(this, R.string.checknetstate);
		}
	}
	@Override
	public void onLoadMore() {
		isRefresh = false;
		boolean isNetFlag = HttpUtil.checkReqestNetworkState(this);
		if(isNetFlag){
			// The page is raised before the request. For example, after page 1 the next call asks
			// for page 2, and a failed reply drops it back to 1.
			pageCount++;
			isOnload = true;
			showLoadingProgress();
			requestWeb(1, pageCount, token, UserID);
		}else{
			stopNotifySign();
			stopLoadingProgressBar();
			StoutUtils.showToast(this, R.string.checknetstate);
		}
	}
	//user id passed in from another activity
	@Override
	protected void onNewIntent(Intent intent) {
		Constant.isCanOnclicked = true;
		super.onNewIntent(intent);
		startProgressNoticefy();
		showLoadingProgress();
		// The user id is read from the "useId" extra, as in initWidge.
		UserID = intent.getStringExtra("useId");
		boolean isNetFlag = HttpUtil.checkReqestNetworkState(this);
		if(isNetFlag){
			// The new user's list replaces the old one and pages from 1 again.
			isOnload = false;
			pageCount = 1;
			requestWeb(0, 0, token, UserID);
			requestWeb(1, 1, token, UserID);
		}else{
			StoutUtils.showToast(this, R.string.checknetstate);
		}
	}
	//reload the list when the global data flag is set
	@Override
	protected void onRestart() {
		Constant.isCanOnclicked = true;
		super.onRestart();
		boolean isNetFlag = HttpUtil.checkReqestNetworkState(this);
		isRefresh = true;
		if(isNetFlag){
			// The list reloads only when GlobleData.GLOBLEDATATYPE is 1. The flag is reset to 0 at
			// once, so each set triggers one reload.
			if(GlobleData.GLOBLEDATATYPE == 1){
				isOnload = false;
				pageCount = 1;
				showLoadingProgress();
				requestWeb(1, pageCount, token, UserID);
				GlobleData.GLOBLEDATATYPE = 0;
			}
		}
	}
	private void stopNotifySign(){
		// Ends both the pull-to-refresh and the load-more indicators.
		if(mListView != null){
			mListView.stopRefresh();
			mListView.stopLoadMore();
		}
	}
	private void onLoad2Data(){
		stopNotifySign();
		// Updates the list's refresh time via CommonUtil after a replacing refresh.
		CommonUtil.setRefrshDate(mListView);
	}

	@Override
	protected void onDestroy() {
		// The tracked list drops this activity, and the ImageView is cleared before the bitmap is
		// recycled, so the view no longer holds it.
		super.onDestroy();
		GlobleData.multyActivitys.remove(this);
		pageCount = 0;
		if(avatarImg != null){
			avatarImg.setImageBitmap(null);
			if(bitmap != null){
				if(!bitmap.isRecycled()){
					bitmap.recycle();
				}
			}
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		skipContentTextActivity(parent, position);
	}
	//open fragment content
	private void skipContentTextActivity(AdapterView<?> parent,int position){
		// The item is read through the list's own adapter at the clicked position, which counts
		// the header row. A null item opens nothing.
		PersonalMyFragmentEntity entity = (PersonalMyFragmentEntity) parent.getAdapter().getItem(position);
		if(entity != null){
			Intent intent = new Intent();
			intent.putExtra("fragments", entity);
			intent.setClass(this, ContentTextActivity.class);
			startActivity(intent);
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and simply finishes this activity.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Each touch that no child view consumes retries the whole load while the list is still
		// empty.
		if(fragList.size() == 0){
			reClickLoadingText.setVisibility(View.GONE);
			startProgressNoticefy();
			showLoadingProgress();
			request2Data();
		}
		return super.onTouchEvent(event);
	}
}
