/*
 * Shows every contact in a list sorted by the pinyin of each name, with a letter sidebar that
 * jumps to the first contact of each letter. The intent extra "from@Activity" picks one of two
 * modes. In selection mode, taps toggle checkboxes and collect "@name " strings that are handed
 * back through setResult. In browse mode, a search header appears and item taps open other
 * screens. Contacts come from GlobleData.LOADCONTACTLISTS when cached, otherwise from a request
 * run on the thread pool whose outcome reaches refreshHand on the main thread as message 0, 1 or
 * 2; sortAndSetAdapter then builds the lists the adapter reads.
 */
package com.obbetix.tongshijian.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obbetix.tongshijian.config.Config;
import com.obbetix.tongshijian.config.GlobleData;
import com.obbetix.tongshijian.domian.AllContactEntitiy;
import com.obbetix.tongshijian.interf.ParseCallBack;
import com.obbetix.tongshijian.util.CompareNamePinyin;
import com.obbetix.tongshijian.util.HttpUtil;
import com.obbetix.tongshijian.util.JsonParserUtil;
import com.obbetix.tongshijian.util.StoutUtils;
import com.obbetix.tongshijian.util.ThreadPoolManager;
import com.obbetix.tongshijian.util.UrlUtils;
import com.obbetix.tongshijian.widget.ContactLetterListView;
import com.obbetix.tongshijian.widget.ContactLetterListView.OnTouchingLetterChangedListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;

@SuppressLint("HandlerLeak")
public class AllContactsActivity extends Activity implements OnTouchListener, OnClickListener, OnItemClickListener {
	
	private ThreadPoolManager			manager;
	private ListView					personList;
	private ContactLetterListView		letterListView;
	
	/**
	 * Holds the pinyin of each contact at the same index as allContacts; the adapter constructor
	 * and getView compare neighbouring entries to find where letter groups start.
	 */
	private ArrayList<String>			pinyinLists	= new ArrayList<String>();
	/**
	 * Maps an upper-case letter or "#" to the adapter position of the first contact in that group;
	 * sortAndSetAdapter clears it and the ListAdapter constructor refills it.
	 */
	private HashMap<String, Integer>	alphaIndexer	= new HashMap<String, Integer>();
	
	private ArrayList<AllContactEntitiy>	allContacts;
	/**
	 * Selected names, each stored as "@" + user name + " "; the same format is used when adding,
	 * removing and restoring check states, so all three must match.
	 */
	private ArrayList<String>			nameLists;
	private ArrayList<AllContactEntitiy>	loadContactLists;
	private ListAdapter					listAdapter;
	private RelativeLayout				disLayout			= null;
	/**
	 * Time of the last Back press in browse mode, in milliseconds; starting at 0 makes the first
	 * press always show the hint.
	 */
	private long 						exitTime			= 0;	// 退出程序的时长。
	
	private String 						token; 				//用户的唯一标识
	private ProgressBar					dialogBar;
	private ProgressBar					showBar;			//点击刷新时候boolean = true的時候顯示出來，boolean = false的時候隐藏掉
	
	private Button						homeImg;			//返回
	private Button						refreshImg;			//刷新
	private ImageButton 				topImg; 			//回到列表顶部
	
	/**
	 * Check state keyed by adapter position; in selection mode getView unboxes the entry for each
	 * visible row.
	 */
	private Map<Integer, Boolean>		isCheckedMap;
	/**
	 * True in selection mode; it decides the layout, whether the search header is added and what
	 * taps and buttons do.
	 */
	private boolean 					isVisiable;
	private boolean 					isChecking;
	/**
	 * Set on the first item tap in selection mode so the left button's text changes to cancel only
	 * once; reset when selections are cleared.
	 */
	private boolean 					isFirst;			//判断按钮给没给点击过
	
	/**
	 * Created on the main thread, so handleMessage runs there; the pool thread reports results
	 * through this handler because views may only be touched on the main thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			refreshHand(msg);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Registered in GlobleData.multyActivitys here; onDestroy removes it again.
		GlobleData.multyActivitys.add(this);
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent != null) {
			// Without an intent or the extra, isVisiable stays false and the browse layout is
			// used.
			isVisiable = intent.getBooleanExtra("from@Activity", false);
		}
		if (isVisiable) {
			setContentView(R.layout.all_at_contact);
		}else{
			setContentView(R.layout.all_contact);
		}
		initWidget();
	}
	
	private void initWidget() {
		disLayout = (RelativeLayout) findViewById(R.id.allcontactRelativeTopId);
		homeImg = (Button) findViewById(R.id.imgBtnFunction1Id);
		homeImg.setVisibility(View.VISIBLE);
		homeImg.setOnClickListener(this);	
		
		refreshImg = (Button) findViewById(R.id.imgBtnFunction2Id);
		refreshImg.setVisibility(View.VISIBLE);
		refreshImg.setOnClickListener(this);
		topImg = (ImageButton) findViewById(R.id.click2TopImgId);
		topImg.setOnClickListener(this);
		
		isCheckedMap = new HashMap<Integer, Boolean>();
		// A non-empty global list is reused by reference, so names added or removed here change
		// GlobleData.NAMELISTS too.
		if (GlobleData.NAMELISTS != null && GlobleData.NAMELISTS.size() > 0) {
			nameLists =GlobleData.NAMELISTS;
		}else{
			nameLists = new ArrayList<String>();
		}
		((TextView)findViewById(R.id.topTextContentId)).setText(R.string.allcontactcotent);
		SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
		// Read once; later sent with the contact request and passed to the detail screen. It is
		// null if never saved.
		token = sharedPreferences.getString("token", null);
		manager = ThreadPoolManager.getInstance();
		View headEdit = LayoutInflater.from(this).inflate(R.layout.allcontact_edit, null);
		AutoCompleteTextView completeTextView = (AutoCompleteTextView) headEdit.findViewById(R.id.allcontactAutoId);
		// Not focusable, so a tap does not open the keyboard but reaches onClick, which moves to
		// the search screen.
		completeTextView.setFocusable(false);
		completeTextView.setOnClickListener(this);
		headEdit.setOnClickListener(this);
		allContacts = new ArrayList<AllContactEntitiy>();
		personList = (ListView) this.findViewById(R.id.allContactListViewId);
		personList.setOnItemClickListener(this);
		personList.setOnTouchListener(this);
		
		letterListView = (ContactLetterListView) this.findViewById(R.id.MyLetterListView01);
		letterListView.setOnTouchingLetterChangedListener(new LetterListViewListener());
		
		// The search header exists only in browse mode, which is why item taps there skip position
		// 0.
		if(!isVisiable){
			personList.addHeaderView(headEdit);
		}
		// A list cached by an earlier load is shown at once without a request; otherwise a request
		// is started, and the spinners shown here are hidden again by refreshHand.
		if (GlobleData.LOADCONTACTLISTS != null) {
			sortAndSetAdapter(GlobleData.LOADCONTACTLISTS);
		} else if (loadContactLists == null) {
			boolean isNetFlag = HttpUtil.checkReqestNetworkState(this);
			if (isNetFlag) {
				showProgress();
				showVisibaleProgress();
				showBarVisiable(View.VISIBLE);
				requestMsg2Web();
			} else {
				showToast(R.string.checknetstate);
			}
		}

	}
	
	/**
	 * 加载显示一个dialog的菊花图片
	 */
	private void showProgress(){
		dialogBar = (ProgressBar) findViewById(R.id.progressbarId);
		dialogBar.setVisibility(View.VISIBLE);
				
	}
	
	/**
	 * Only looks up the bar; showBarVisiable does nothing until this has run.
	 */
	private void showVisibaleProgress() {
		showBar = (ProgressBar) findViewById(R.id.showprogressbarId);
	}
	
	/**
	 * 显示提示信息
	 * 
	 * @param messageId		用于显示提示信息的messageId
	 */
	private void showToast(int messageId) {
		StoutUtils.showToast(this, messageId);
	}
	
	/**
	 * 停止一个dialog的菊花图片的旋转，并隐藏图像
	 */
	private void stopProgressBar() {
		if (dialogBar != null) {
			dialogBar.setVisibility(View.GONE);
		}
	}
	
	
	private void showBarVisiable(int visiable) {
		if (showBar != null) {
			showBar.setVisibility(visiable);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		disLayout.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	private void requestMsg2Web() {
		// Checked again because the refresh button also calls this; without network, message 2
		// makes refreshHand hide the spinners and show the network hint.
		boolean isNetFlag = HttpUtil.checkReqestNetworkState(this);
		if (isNetFlag) {
			manager.addTask(new Runnable() {
				
				@Override
				public void run() {
					requestListMsgData();
				}
			});
		} else {
			handler.sendEmptyMessage(2);
		}
	}
	
	/**
	 * 请求全部联系人列表数据。
	 */
	private void requestListMsgData() {
		// Runs on a pool thread. The parsed list is posted as message 0; any exception during the
		// request or parsing becomes message 1, so refreshHand can hide the spinners and show the
		// error.
		try {
			String allContactJson = UrlUtils.getAllContactJson(token);
			String result = HttpUtil.SendRequest(this, allContactJson, "User.aspx");
			JsonParserUtil.parseAllContactInfo(result,new ParseCallBack<ArrayList<AllContactEntitiy>>() {
				@Override
				public void parseJson(ArrayList<AllContactEntitiy> list) {
					Message msg = Message.obtain();
					msg.obj = list;
					msg.what = 0;
					handler.sendMessage(msg);
				}
			});
		}catch (IOException e) {		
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
	 * 获取拼音的第一个字母并转为大写，不是英文字母时返回“#”
	 * 
	 * @param str		用户姓名的拼音
	 * @return			返回首字母或“#”
	 */
	private String getAlpha(String str) {
		String	alphaStr;
		if (str == null) {
			alphaStr = "#";
		} else if (str.trim().length() == 0) {
			alphaStr = "#";
		} else {
			// Only the first character of the trimmed pinyin counts: "zhang" gives "Z", while
			// "3ren" or a blank string gives "#".
			char	alpha = str.trim().substring(0, 1).charAt(0);
			Pattern	pattern = Pattern.compile("^[A-Za-z]+$");
			if (pattern.matcher(alpha + "").matches())
				alphaStr = (alpha + "").toUpperCase();
			else {
				alphaStr = "#";
			}
		}
		return alphaStr;
	}
	
	/**
	 * Runs on the main thread. Every case hides both spinners first; case 0 carries the parsed
	 * list, 1 a request or parse error, 2 no network.
	 */
	protected void refreshHand(Message msg) {
		switch (msg.what) {
		case 0:
			stopProgressBar();
			showBarVisiable(View.GONE);
			loadContactLists = (ArrayList<AllContactEntitiy>) msg.obj;
			// An empty result is shown as a server error and leaves the current list and the cache
			// unchanged.
			if (loadContactLists == null || loadContactLists.size() == 0) {
				showToast(R.string.webdataerror);
			} else {
				sortAndSetAdapter(loadContactLists);
				// Cached only after sorting, so later visits reuse a sorted list with pinyin
				// already set.
				GlobleData.LOADCONTACTLISTS = loadContactLists;
			}
			break;
		case 1:
			stopProgressBar();
			showBarVisiable(View.GONE);
			showToast(R.string.webdataerror);
			break;
		case 2:
			stopProgressBar();
			showBarVisiable(View.GONE);
			showToast(R.string.checknetstate);
			break;
		default:
			break;
		}
	}
	
	private void sortAndSetAdapter(ArrayList<AllContactEntitiy> loadContactLists) {
		// Sorts the given list in place, so when it is GlobleData.LOADCONTACTLISTS the cache
		// itself is reordered; the three collections are cleared first so a refresh replaces
		// rather than appends.
		Collections.sort(loadContactLists, new CompareNamePinyin());
		pinyinLists.clear();
		allContacts.clear();
		alphaIndexer.clear();
		for (int i = 0; i < loadContactLists.size(); i++) {
			AllContactEntitiy entitiy = loadContactLists.get(i);
			String userName = entitiy.getUserName();
			String pinyin = CompareNamePinyin.converterToPinYin(userName);
			pinyinLists.add(pinyin);
			entitiy.setPinYin(pinyin);
			allContacts.add(entitiy);
		}
		// A new adapter is built each time because its constructor is what fills alphaIndexer and
		// the check states.
		listAdapter = new ListAdapter(AllContactsActivity.this, pinyinLists, allContacts);
		personList.setAdapter(listAdapter);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (isVisiable) {
			if (!isFirst) {
				homeImg.setText(R.string.cancel);
				isFirst = true;
			}
			skipAllContactInfo(parent, view, position);
		} else {
			// In browse mode position 0 is the search header, which has no contact behind it.
			if(position > 0 ){
				skipAllContactInfo(parent, view, position);
			}
		}
		
	}
	
	/*
	 * 选择模式下切换勾选状态，否则打开联系人详情
	 */
	private void skipAllContactInfo(AdapterView<?> parent, View view, int position) {
		// The ListView wraps its adapter when a header is present, so getItem on parent's adapter
		// maps the position to the right contact in both modes.
		AllContactEntitiy entitiy = (AllContactEntitiy) parent.getAdapter().getItem(position);
		if (isVisiable) {
			long pos = parent.getAdapter().getItemId(position);
			ViewHolder holder = (ViewHolder) view.getTag();
			CheckBox box = holder.checkBox;
			// The state after the toggle is computed first: an unchecked box gives true, so the
			// name is added; a checked one gives false, so it is removed.
			boolean isChecked = !box.isChecked();
			box.toggle();
			isCheckedMap.put((int)pos, box.isChecked());
			
			// Only the first matching entry is removed; the break ends the loop right after the
			// removal.
			if (!isChecked) {
				for (String name : nameLists) {
					if (name.equals("@" + entitiy.getUserName() + " ")) {
						nameLists.remove(name);
						break;
					}
				}
			} else {
				box.setSelected(true);
				nameLists.add("@" + entitiy.getUserName() + " ");
			}
			// Written to GlobleData after every tap so other screens see the current selection
			// before onStop.
			GlobleData.ISCHECKEDMAP = isCheckedMap;
			GlobleData.NAMELISTS = nameLists;
			// Redraws rows so getView re-reads isCheckedMap for every visible box.
			listAdapter.notifyDataSetChanged();
		} else {
			Intent intent = new Intent();
			String userId = entitiy.getUserId();
			String userName = entitiy.getUserName();
			intent.putExtra("userId", userId);
			intent.putExtra("userName", userName);
			intent.putExtra("token", token);
			intent.setClass(AllContactsActivity.this, AllContactInfoActivity.class);
			startActivity(intent);

		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgBtnFunction1Id:
			if (isVisiable) {
				// With nothing selected the button acts as back; otherwise it clears every
				// selection, shared ones included, and restores the back text.
				if (GlobleData.ISCHECKEDMAP == null 
						|| (GlobleData.ISCHECKEDMAP!=null && GlobleData.ISCHECKEDMAP.size() <=0)
						|| GlobleData.NAMELISTS == null
						|| (GlobleData.NAMELISTS!=null && GlobleData.NAMELISTS.size()<= 0)) {
					finish();	
				}else{
					isFirst  = false;
					GlobleData.ISCHECKEDMAP.clear();
					GlobleData.NAMELISTS.clear();
					nameLists.clear();
					isCheckedMap.clear();
					homeImg.setText(R.string.back);
					// Every row gets an explicit false entry, because getView unboxes the map
					// value for each position.
					int count = listAdapter == null ? 0 : listAdapter.getCount();
					for (int i = 0; i <count; i++) {
						isCheckedMap.put(i, false);
					}
					listAdapter.notifyDataSetChanged();
				}
			} else {
				skipMainActiivity();
			}
			break;
		case R.id.imgBtnFunction2Id:
			if (isVisiable) {
				// Returns the selected names under "backNameLists" with RESULT_OK to the screen
				// that opened this one.
				back2RequestActivity();
				finish();
			}else{
				boolean isNetFlag = HttpUtil.checkReqestNetworkState(this);
				if (isNetFlag) {
					showVisibaleProgress();
					showBarVisiable(View.VISIBLE);
					requestMsg2Web();
				} else {
					showToast(R.string.checknetstate);
				}
			}
			
			break;
		case R.id.allcontactAutoId:
			// && binds before ||, so this reads (browse mode and a non-empty cache) or a non-empty
			// list loaded on this screen.
			if (!isVisiable&&GlobleData.LOADCONTACTLISTS != null && GlobleData.LOADCONTACTLISTS.size() > 0 || loadContactLists != null && loadContactLists.size() > 0) {
				skipActivity();
			}
			break;
		case R.id.click2TopImgId:
			if (personList != null) {
				personList.setSelection(0);
			}
			break;
		default:
			break;
		}
	}
	
	private void back2RequestActivity() {
		Bundle bundle = new Bundle();
		bundle.putStringArrayList("backNameLists", nameLists);
		Intent intent = new Intent();
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	/*
	 * 关闭当前页面并跳转到登录页面。
	 */
	private void skipMainActiivity() {
		finish();
		Intent intent = new Intent();
		intent.setClass(AllContactsActivity.this, LoginActivity.class);
		startActivity(intent);
	} 
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isVisiable) {
				finish();
			}else{
				// Two presses within 2000 ms exit: a press at 10000 ms after one at 9000 ms gives
				// 1000, not over 2000, so COUNT is reset and GlobleData's exit is called.
				if ((System.currentTimeMillis() - exitTime) > 2000) {
					StoutUtils.showToast(this, R.string.clickagain);
					exitTime = System.currentTimeMillis();
				} else {
					Config.COUNT = 0;
					GlobleData.getInstance().exit();
				}
			}

			// Back is consumed in both modes, so the default handling never runs for it.
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	
	/*
	 * 跳转到联系人搜索页面
	 */
	private void skipActivity() {
		// Hidden while the search screen is in front; onResume shows it again on return.
		disLayout.setVisibility(View.GONE);
		Intent intent = new Intent();
		// Prefers the list loaded on this screen over the cache; the search screen receives type
		// 2.
		if(loadContactLists != null){
			intent.putParcelableArrayListExtra("loadContactLists", loadContactLists);
		}else{
			intent.putParcelableArrayListExtra("loadContactLists", GlobleData.LOADCONTACTLISTS);
		}
		intent.putExtra("type", 2);
		intent.setClass(AllContactsActivity.this, AllContactInfoSearchActivity.class);
		startActivity(intent);
	}
	
	private class LetterListViewListener implements OnTouchingLetterChangedListener {
		
		@Override
		public void onTouchingLetterChanged(final String s) {
			if (alphaIndexer != null && alphaIndexer.get(s) != null) {
				int position = alphaIndexer.get(s);
				// alphaIndexer holds adapter positions, so the header count is added to reach the
				// right ListView row; a letter with no contacts is ignored.
				personList.setSelection(position + personList.getHeaderViewsCount());
			}
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (MotionEvent.ACTION_MOVE == event.getAction() || MotionEvent.ACTION_DOWN == event.getAction()) {
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
		}
		// Returning false leaves the touch to the ListView, so scrolling and item clicks work as
		// usual.
		return false;
	}
	
	private class ListAdapter extends BaseAdapter {
		
		private LayoutInflater inflater;
		
		ArrayList<String>	arrayList;
		
		ArrayList<AllContactEntitiy> allContacts;
		
		public ListAdapter(Context context, ArrayList<String> paramsArrayList, ArrayList<AllContactEntitiy> allContacts) {
			inflater = LayoutInflater.from(context);
			this.arrayList = paramsArrayList;
			this.allContacts = allContacts;
			
			// Records the first position of each letter group: pinyin ["an", "bo", "bai", "chen"]
			// gives A→0, B→1, C→3, since "bai" matches the "B" before it. Grouping is correct only
			// because sortAndSetAdapter sorted the list first.
			for (int i = 0; i < paramsArrayList.size(); i++) {
				String currentStr = getAlpha(paramsArrayList.get(i));
				String previousStr;
				if (i - 1 >= 0)
					previousStr = getAlpha(paramsArrayList.get(i - 1));
				else {
					previousStr = " ";
				}
				if (!previousStr.equals(currentStr)) {
					String name = getAlpha(paramsArrayList.get(i));
					alphaIndexer.put(name, i);
				}
				
				if (isVisiable) {
					if (GlobleData.ISCHECKEDMAP != null && GlobleData.ISCHECKEDMAP.size() > 0) {
						// A non-empty global map is reused by reference, which carries the
						// selection made in an earlier visit to this screen. Each row is set
						// again from the saved names, since the cached list may have grown or
						// moved since then.
						isCheckedMap =  GlobleData.ISCHECKEDMAP ;
						isCheckedMap.put(i, nameLists.contains("@" + allContacts.get(i).getUserName() + " "));
					}else{
						// An empty or missing global map means no earlier selection, so every row
						// starts unchecked.
						isCheckedMap.put(i, false);
					}
				}
			}
		}

		@Override
		public int getCount() {
			return allContacts == null ? 0 : allContacts.size();
		}

		@Override
		public AllContactEntitiy getItem(int position) {
			return allContacts.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, which skipAllContactInfo uses as the isCheckedMap
			// key.
			return position;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A new row is inflated only when none is supplied for reuse; its ViewHolder is kept
			// as the tag for later calls and for skipAllContactInfo.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.allcontact_item, null);
				holder = new ViewHolder();
				holder.alphaText = (TextView) convertView.findViewById(R.id.alpha);
				holder.topView = convertView.findViewById(R.id.viewTopId);
				holder.buttomView = convertView.findViewById(R.id.viewbuttonId);
				if (isVisiable) {
					holder.alphaText.setBackgroundResource(R.color.searchisvisiablecontactbg);
					holder.topView.setBackgroundResource(R.color.searchisvisiablecontactbg);
					holder.buttomView.setBackgroundResource(R.color.searchisvisiablecontactbg);
				}
				holder.departText = (TextView) convertView.findViewById(R.id.allContactDepartmentId);
				holder.nameText = (TextView) convertView.findViewById(R.id.allContactUserId);
				holder.checkBox = (CheckBox)convertView. findViewById(R.id.allContactCheckBoxId);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			AllContactEntitiy entity = getItem(position);
			
			CheckBox checkBox = holder.checkBox;
			
			if (isVisiable) {
				if (isCheckedMap != null ) {
					// Every position must have an entry in isCheckedMap, or unboxing the missing
					// value throws. The constructor and the cancel branch of onClick fill the map
					// for each row.
					boolean isChecked  = isCheckedMap.get(position);
					checkBox.setChecked(isChecked);
					checkBox.setVisibility(View.VISIBLE);
				}
			}
			
			holder.nameText.setText(entity.getUserName());	 
			holder.departText.setText(entity.getDepartment());
			String showUser = arrayList.get(position);
			
			// A row shows the letter header only when its letter differs from the row above: "bo"
			// after "an" shows "B", "bai" after "bo" hides it. Rows are reused, so both branches
			// set visibility.
			String currentStr = getAlpha(showUser);
			String previousStr;
			if (position - 1 >= 0)
				previousStr = getAlpha(arrayList.get(position - 1));
			else {
				previousStr = " ";
			}
			if (!previousStr.equals(currentStr)) {
				holder.alphaText.setVisibility(View.VISIBLE);
				holder.topView.setVisibility(View.VISIBLE);
				holder.buttomView.setVisibility(View.VISIBLE);
				holder.alphaText.setText(currentStr);
			} else {
				holder.alphaText.setVisibility(View.GONE);
				holder.topView.setVisibility(View.GONE);
				holder.buttomView.setVisibility(View.GONE);
			}
			
			return convertView;
		}
	}

	/**
	 * Caches a row's child views so getView and skipAllContactInfo need not look them up again.
	 */
	class ViewHolder {
		TextView	alphaText;
		TextView	departText;
		TextView	nameText;
		CheckBox	checkBox;
		boolean		isChecked;
		View		topView;
		View 		buttomView;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Saving here keeps the selection for the next visit, where the adapter constructor
		// restores it from the saved names.
		if (isVisiable) {
			GlobleData.ISCHECKEDMAP = isCheckedMap;
			GlobleData.NAMELISTS = nameLists;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		GlobleData.multyActivitys.remove(this);
	}
}
