/*
 * Shows a paged feed of fragments in a pull-to-refresh list that can switch between the
 * company-wide feed (type 0), the user's own posts (type 1) and one group (type 2), picked from a
 * popup list of groups. Each load builds a request body with requestData, posts it with
 * requestContent to the fragment endpoint, and lets fragmentCallBack parse the result and either
 * replace or extend fragments_list, depending on isUP, before handing the lists to
 * FragmentsAdapter. For the company feed (sposition 0), raw responses are stored in ContentDao,
 * and later pages are read from that cache before the network is tried. The fields type,
 * sposition, pagenum, isUP and isfrist are shared by every load path and must stay consistent. The
 * activity also checks the server version at most every 48 hours, downloads a new APK and installs
 * it only when its signatures match the installed app.
 */
package com.obbetix.tongshijian.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbetix.tongshijian.adapter.FragmentsAdapter;
import com.obbetix.tongshijian.config.GlobleData;
import com.obbetix.tongshijian.db.dao.ContentDao;
import com.obbetix.tongshijian.domian.AllUserEntity;
import com.obbetix.tongshijian.domian.Group;
import com.obbetix.tongshijian.domian.PersonalEntity;
import com.obbetix.tongshijian.domian.PersonalMyFragmentEntity;
import com.obbetix.tongshijian.interf.ParseCallBack;
import com.obbetix.tongshijian.util.CommonUtil;
import com.obbetix.tongshijian.util.Constant;
import com.obbetix.tongshijian.util.HttpUtil;
import com.obbetix.tongshijian.util.JsonParserUtil;
import com.obbetix.tongshijian.util.StoutUtils;
import com.obbetix.tongshijian.util.ThreadPoolManager;
import com.obbetix.tongshijian.util.UrlUtils;
import com.obbetix.tongshijian.widget.PersonalInfoListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 主页
 */
public class HomeActivity extends BaseActivity implements OnItemClickListener, PersonalInfoListView.IXListViewListener {
	private RelativeLayout grouplist;
	private PersonalInfoListView mListView;
	private ProgressBar mProgressBar;
	private List<Group> group_list;
	private ImageButton img_edit;
	private TextView titleName;
    /**
     * Every feed request, whatever the type, is posted to this endpoint; the group list and the
     * version check use their own endpoints.
     */
    private String path = "Fragments.aspx";
	private List<PersonalMyFragmentEntity> fragments_list;
    private FragmentsAdapter fragmentsAdapter;
	/**
	 * userName starts as the logged-in name but is overwritten with the selected group's name;
	 * initPopupWindow shows whatever it holds at that moment.
	 */
	private String token, userID, userName;
	private String  loginUserName;
	/**
	 * Request bodies built by requestData; each must be rebuilt before requestContent reads it, or
	 * the previous page's body is sent.
	 */
	private String myfragmentData, groupfragmentData;
	private SharedPreferences sp;
	private String groupID;
	private PopupWindow popupWindow;
	private RelativeLayout ll;
	private Button edit;
	private TextView groupName;
	private TextView loading;
	private ListView grouplistview;
	/**
	 * Index of the selected popup row: 0 is the company feed, the only feed whose responses are
	 * cached, and GroupAdapter uses it to highlight the selected row.
	 */
	private int sposition;
	private TextView text;
	/**
	 * Set to false in processLogic and on every group pick, then passed through String.valueOf
	 * into the company-feed request body.
	 */
	private Boolean isfromcache;
	private String logoutUserName;
	/**
	 * True until an adapter is attached: the first successful load calls setAdapter and later
	 * loads only notify. The refresh button sets it back to true so that the adapter is attached
	 * again.
	 */
	private Boolean isfrist = true;
	/**
	 * True means the next response replaces fragments_list (refresh); false means it is appended
	 * (load more).
	 */
	private Boolean isUP = false;
	/**
	 * Selects which request builder and body field is used: 0 company feed, 1 own posts, anything
	 * else the group in groupID.
	 */
	private int type = 0;
	private LinearLayout oldLinearLayout = null;
	/**
	 * Row last tapped in the popup; its highlight is cleared when a different row is picked.
	 */
	View oldView = null;
	/**
	 * Popup position of the last pick, or -1 before any pick.
	 */
	private int last_item = -1;
	private String url;
	private ContentDao contentDao;
	ThreadPoolManager manager;
	/**
	 * atUsers and allUserNames grow with every page and are handed to the adapter together with
	 * the fragments.
	 */
	private ArrayList<AllUserEntity> atUsers;
	ArrayList<String> allUserNames;
	private ProgressDialog pd;
	private ImageButton refreshBtn;
	private ProgressBar dialogBar;
	/**
	 * One-based page number: onLoadMore raises it, refreshes and feed switches reset it to 1, and
	 * failed load-more attempts lower it again.
	 */
	private int pagenum;

	/**
	 * Runs on the main thread through handler. Every message dismisses pd first; only what == 4,
	 * sent by the download thread when the download or the signature check fails, also shows a
	 * toast.
	 */
	protected void refreshHand(Message msg) {

		pd.dismiss();

		switch (msg.what) {

		case 4:
			StoutUtils.showToast(getApplicationContext(), R.string.downloadAPKFailure);
			break;

		default:
			break;
		}
	}

	/**
	 * Posts results from background work back to the main thread; FragmentsAdapter receives the
	 * same instance.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			refreshHand(msg);

		}
	};

	/**
	 * click事件处理
	 */
	@Override
	protected void onClickEvent(View view) {
		switch (view.getId()) {
		case R.id.ln_grouplist:
			// group_list is empty when the group fetch failed or has not answered yet, so the
			// popup is rebuilt, which also starts a new group fetch, before it is shown.
			if (group_list.size() > 0) {
				popupWindow.showAtLocation(ll, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
			} else {
				initPopupWindow();
				popupWindow.showAtLocation(ll, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
			break;
		case R.id.bn_edit:
			Intent edit = new Intent();
			edit.setClass(HomeActivity.this, GroupActivity.class);
			startActivity(edit);
			popupWindow.dismiss();
			break;
		case R.id.img_edit:
			Intent intent = new Intent();
			intent.setClass(HomeActivity.this, ReportContentActivity.class);
			startActivity(intent);
			break;
		case R.id.btn_logout:
			// Shows the small spinner in place of the button, sets isUP so that page 1 replaces
			// the list, and sets isfrist so that the adapter is attached again.
			mProgressBar.setVisibility(View.VISIBLE);
			refreshBtn.setVisibility(View.GONE);
			isUP = true;
			isfrist = true;
			refresh();
			break;
		default:
			break;
		}

	}

	/**
	 * Drops the whole cache, then requests page 1 of the current feed; the default branch covers
	 * groups and sends groupID.
	 */
	private void refresh() {
		contentDao.delete();
		pagenum = 1;
		switch (type) {
		case 0:
			requestData(0, null, 1, isfromcache);
			requestContent(allfragmentData, path);

			break;
		case 1:
			requestData(1, null, 1, isfromcache);
			requestContent(myfragmentData, path);
			break;
		default:
			requestData(type, groupID, 1, isfromcache);
			requestContent(groupfragmentData, path);
			break;
		}
	}

	@Override
	protected void findViewById() {
		grouplist = (RelativeLayout) findViewById(R.id.ln_grouplist);
		refreshBtn = (ImageButton) findViewById(R.id.btn_logout);
		text = (TextView) findViewById(R.id.text);
		mListView = (PersonalInfoListView) findViewById(R.id.xListView);
		mListView.setXListViewListener(this);
		mListView.setPullLoadEnable(true);
		mListView.setOnItemClickListener(this);
		pd = new ProgressDialog(this);
		mProgressBar = (ProgressBar) findViewById(R.id.showprogressbarId);
		img_edit = (ImageButton) findViewById(R.id.img_edit);
		titleName = (TextView) findViewById(R.id.titleText);
		titleName.setText(userName);
		atUsers = new ArrayList<AllUserEntity>();
		allUserNames = new ArrayList<String>();
		fragments_list = new ArrayList<PersonalMyFragmentEntity>();
		// The adapter keeps this pd and handler; showUpdateDialog later assigns a new dialog to
		// pd.
		fragmentsAdapter = new FragmentsAdapter(HomeActivity.this,
				mListView, pd, handler, HomeActivity.this);
	}

	/**
	 * 获取sharedPerefence中的相关内容
	 */
	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.home_activity);
		GlobleData.getInstance().addActivity(HomeActivity.this);
		// Reads the session from the "userInfo" preferences; token and userID go into every
		// request body.
		sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		token = sp.getString("token", null);
		userName = sp.getString("UserName", null);
		// loginUserName keeps the logged-in name. userName is later overwritten with the selected
		// group's name, and loginUserName restores the title when the home feed is picked again.
		loginUserName =  sp.getString("UserName", null);
		userID = sp.getString("UserID", null);
		//获取上次登陆用户名称
		logoutUserName = sp.getString("logoutUserName", null);
		contentDao = new ContentDao(HomeActivity.this);
		// 上次登陆用户与当前用户不同时清除缓存
		if (logoutUserName != null && !loginUserName.equals(logoutUserName)) {
			if (contentDao.find("1")) {
				contentDao.delete();
			}
		}
		// Stores the current name so that the next launch can compare against it.
		Editor editor = sp.edit();
		editor.putString("logoutUserName", userName);
		editor.commit();
		dialogBar = (ProgressBar) findViewById(R.id.progressbarId);
		dialogBar.setVisibility(View.VISIBLE);
		// 加载popupwindow布局
		initPopupWindow();
		url = UrlUtils.getDoweLoadJson();
		// 检查是否需要升级
		long time = sp.getLong("time", 0);
		// 172800000 ms is 48 hours. The stored time defaults to 0, so the first launch always
		// checks, and choosing "later" in the update dialog delays the next check by 48 hours.
		if ((System.currentTimeMillis() - time) > 172800000) {
			checkVersion();
		}

	}

	/**
	 * 检测是否升级
	 */
	private void checkVersion() {
		String requestCheckVersionJson = "{\"source\":\"android\"}";
		getDataFromServer(requestCheckVersionJson, checkVersionCallback, "Version.aspx");
	}

	/**
	 * Compares the server's "Version" with the local version name after dropping its first three
	 * characters and trimming. Any difference, not only a newer one, opens the dialog; parse
	 * errors are ignored.
	 */
	private DataCallback<String> checkVersionCallback = new DataCallback<String>() {

		@Override
		public void processData(String result, boolean paramBoolean) {
			try {
				JSONObject json = new JSONObject(result);
				if (result != null) {
					String oldVersion = json.getString("Version");
					if (!oldVersion.equals(CommonUtil.getAppVersionName(HomeActivity.this).substring(3).trim())) {
						showUpdateDialog();
					}
				}
			} catch (Exception e) {

			}
		}
	};

	/**
	 * 首次运行界面显示
	 */
	@Override
	protected void processLogic() {
		// Cache first for the company feed: page 1 is read from ContentDao. An empty cache,
		// another feed or any exception falls back to a network request for the company feed.
		try {
			isfromcache = false;
			pagenum = 1;
			if (sposition == 0) {
				List<PersonalEntity> personalEntity = contentDao.findAll(pagenum);
				if (personalEntity.size() > 0) {
					// 获取fragment信息
					if (personalEntity.get(0).getEntitys().size() > 0) {
						fragments_list.addAll(personalEntity.get(0).getEntitys());
					}
					//获取@信息
					if (personalEntity.get(0).getAllUserLists().size() > 0) {
						atUsers.addAll(personalEntity.get(0).getAllUserLists());
						//遍历所有用户名称,显示在首页@列表
						for (int a = 0; a < personalEntity.get(0).getAllUserLists().size(); a++) {
							AllUserEntity userEntity =  personalEntity.get(0).getAllUserLists().get(a);
							allUserNames.add(userEntity.getUserName());
						}
					}
					fragmentsAdapter.setFragments(fragments_list);
					fragmentsAdapter.setAtUsers(atUsers);
					fragmentsAdapter.setAllUserNames(allUserNames);
					mListView.setPullLoadEnable(true);
					if (isfrist) {
						mListView.setAdapter(fragmentsAdapter);
						isfrist = false;
					} else {
						// Setting the selection to the item count scrolls the list to its end
						// before the new rows are drawn.
						mListView.setSelection(fragmentsAdapter.getCount());
						fragmentsAdapter.notifyDataSetChanged();
					}
					dialogBar.setVisibility(View.GONE);
				} else {
					requestData(0, null, pagenum, isfromcache);
					requestContent(allfragmentData, path);
				}
			} else {
				requestData(0, null, pagenum, isfromcache);
				requestContent(allfragmentData, path);
			}
		} catch (Exception e) {
			requestData(0, null, pagenum, isfromcache);
			requestContent(allfragmentData, path);
		}
	}

	private void requestContent(String data, String path) {
		getDataFromServer(data, fragmentCallBack, path);
	}

	private DataCallback<String> fragmentCallBack = new DataCallback<String>() {

		@Override
		public void processData(String data, boolean paramBoolean) {
			// data is null when the request failed; both branches hide the spinner and show the
			// refresh button again.
			mProgressBar.setVisibility(View.GONE);
			refreshBtn.setVisibility(View.VISIBLE);
			if (data != null) {
				if (sposition == 0) {
					// Only company-feed responses are cached, one raw JSON string per page, which
					// onLoadMore later reads back by page number.
					contentDao.add(data);
				}
				dialogBar.setVisibility(View.GONE);
				stopNotifySign();
				stopProgressBar();
				try {
					// 解析json
					JsonParserUtil.parseMyFragment(data,
							new ParseCallBack<PersonalEntity>() {
								@Override
								public void parseJson(PersonalEntity t) {
									// User lists are appended whether the load is a refresh or a
									// load more.
									int i = t.getAllUserLists().size();
									if (i > 0) {
										for (int a = 0; a < i; a++) {
											AllUserEntity userEntity =  t.getAllUserLists().get(a);
											allUserNames.add(userEntity.getUserName());
										}
										atUsers.addAll(t.getAllUserLists());
									}
									if (isUP) {
										fragments_list.clear();
										fragments_list.addAll(t.getEntitys());
									} else {
										fragments_list.addAll (t.getEntitys());
									}
								}
							});

					// size counts all pages accumulated so far. 0 shows the empty text; exactly 20
					// keeps load more on; fewer than 20 turns it off and removes the footer; above
					// 20, for example 40 after two full pages, leaves the setting as it was.
					int size = fragments_list.size();
					if (size == 0) {
						text.setVisibility(View.VISIBLE);
						mListView.setEmptyView(text);
					} else if (size == 20) {
						mListView.setPullLoadEnable(true);
					} else if (size < 20) {
						mListView.setPullLoadEnable(false);
						mListView.removeFoot();
					}
					fragmentsAdapter.setFragments(fragments_list);
					fragmentsAdapter.setAtUsers(atUsers);
					fragmentsAdapter.setAllUserNames(allUserNames);
					
					if (isfrist) {
						mListView.setAdapter(fragmentsAdapter);
						isfrist = false;
					} else {
						mListView.setSelection(fragmentsAdapter.getCount());
						fragmentsAdapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					StoutUtils.showToast(getApplicationContext(),
							R.string.checknetstate);
				}
			} else {
				// A failed load-more gives its page back, so the next one asks for it again.
				if (pagenum > 1) {
					pagenum--;
				}
				dialogBar.setVisibility(View.GONE);
				stopNotifySign();
				showToast();
			}
		}
	};
	/**
	 * Company-feed request body, built by requestData(0, ...).
	 */
	private String allfragmentData;


	/**
	 * 组件监听
	 */
	protected void setListener() {
		// edit belongs to the popup layout, so initPopupWindow must have run before this.
		img_edit.setOnClickListener(this);
		grouplist.setOnClickListener(this);
		refreshBtn.setOnClickListener(this);
		edit.setOnClickListener(this);
	}

	/**
	 * listview item监听
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// List positions are one ahead of fragments_list indices: position 1 opens the first
		// fragment.
		PersonalMyFragmentEntity intentfragments = fragments_list.get(position - 1);
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putParcelable("fragments", intentfragments);
		intent.putExtras(bundle);
		// The detail screen receives the current feed type as well as the fragment.
		intent.putExtra("type", type);
		intent.setClass(getApplicationContext(), ContentTextActivity.class);
		startActivity(intent);

	}

	/**
	 * @param type
	 *            0=首页,1=我的,2=小组fragment
	 * @param groupid
	 *            小组fragment时,小组id
	 * @param pagenum
	 *            页数
	 * @param isfromcache
	 *            是否加载缓存
	 */
	public void requestData(int type, String groupid, int pagenum, Boolean isfromcache) {
		// Only builds a request body into the field for its type and does not send it; a type
		// outside 0 to 2 leaves all three fields unchanged.
		switch (type) {
		case 0:
			allfragmentData = UrlUtils.getAllFragmentJson(String.valueOf(isfromcache), token, pagenum);
			break;
		case 1:
			myfragmentData = UrlUtils.getMyfragment(userID, token, pagenum);
			break;
		case 2:

			groupfragmentData = UrlUtils.getGroupFragment(groupid, token, pagenum);
			break;
		default:
			break;
		}
	}

	@Override
	public void onRefresh() {
		// The cache is cleared before the network check, so a refresh without a network still
		// drops the cached pages; pagenum stays unchanged in that case.
		contentDao.delete();
				mListView.setPullLoadEnable(false);
			CommonUtil.setRefrshDate(mListView);
			isUP = true;  
			boolean isNetFlag = HttpUtil.checkReqestNetworkState(HomeActivity.this);
			if (isNetFlag) {
				pagenum = 1;
				requestType(pagenum);
			} else {
				stopNotifySign();
				showToast();
			}
		
		
	}

	@Override
	public void onLoadMore() {
		// Example: pagenum 1 becomes 2. The company feed first tries cached page 2; if none
		// exists, page 2 is requested from the network; with no network pagenum goes back to 1.
		isUP = false;
		pagenum++;
		try {
			if (sposition == 0) {
				List<PersonalEntity> personalEntity = contentDao.findAll(pagenum);
				if (personalEntity.size() > 0) {
//					 获取fragment信息
					if (personalEntity.get(0).getEntitys().size() > 0) {
						fragments_list.addAll(personalEntity.get(0).getEntitys());
					}
					//获取分页之前的所有user
					if (personalEntity.get(0).getAllUserLists().size() > 0) {
						atUsers.addAll(personalEntity.get(0).getAllUserLists());
						//遍历所有用户名称,显示在首页@列表
						for (int a = 0; a < personalEntity.get(0).getAllUserLists().size(); a++) {
							AllUserEntity userEntity =  personalEntity.get(0).getAllUserLists().get(a);
							allUserNames.add(userEntity.getUserName());
						}
					}
					fragmentsAdapter.setFragments(fragments_list);
					fragmentsAdapter.setAtUsers(atUsers);
					fragmentsAdapter.setAllUserNames(allUserNames);
					mListView.setPullLoadEnable(true);
					if (isfrist) {
						mListView.setAdapter(fragmentsAdapter);
						isfrist = false;
					} else {
						mListView.setSelection(fragmentsAdapter.getCount());
						fragmentsAdapter.notifyDataSetChanged();
					}
					dialogBar.setVisibility(View.GONE);
				} else {
					boolean isNetFlag = HttpUtil.checkReqestNetworkState(HomeActivity.this);
					if (isNetFlag) {
						requestType(pagenum);
					} else {
						pagenum--;
						stopNotifySign();
						showToast();
					}
				}
			} else {
				boolean isNetFlag = HttpUtil
						.checkReqestNetworkState(HomeActivity.this);
				if (isNetFlag) {
					requestType(pagenum);
				} else {
					pagenum--;
					stopNotifySign();
					showToast();
				}
			}
		} catch (Exception e) {
			boolean isNetFlag = HttpUtil
					.checkReqestNetworkState(HomeActivity.this);
			if (isNetFlag) {
				requestType(pagenum);
			} else {
				pagenum--;
				stopNotifySign();
				showToast();
			}
		}
	}

	/**
	 * Same as refresh for the current feed, but with the given page and without clearing the
	 * cache.
	 */
	private void requestType(int pagenum) {
		switch (type) {
		case 0:
			requestData(0, null, pagenum, isfromcache);
			requestContent(allfragmentData, path);
			break;
		case 1:
			requestData(1, null, pagenum, isfromcache);
			requestContent(myfragmentData, path);
			break;
		default:
			requestData(type, groupID, pagenum, isfromcache);
			requestContent(groupfragmentData, path);
			break;
		}
	}

	/**
	 * 停止刷新和加载更多
	 */
	private void stopNotifySign() {
		// Ends both the pull-to-refresh header and the load-more footer, whichever is running.
		if (mListView != null) {
			mListView.stopRefresh();
			mListView.stopLoadMore();
		}

	}

	/**
	 * 展示提示信息
	 */
	private void showToast() {
		StoutUtils.showToast(getApplicationContext(), R.string.checknetstate);
	}

	/**
	 * 加载popuwindow内布局
	 */
	private void initPopupWindow() {

		// Each call inflates new views, resets group_list to a new empty list and builds a new
		// PopupWindow, and groupCallBack fills that list when the server answers.
		View v = View.inflate(this, R.layout.group_popupwindow, null);
		groupName = (TextView) v.findViewById(R.id.tv_group);
		groupName.setText(userName);
		grouplistview = (ListView) v.findViewById(R.id.popub);
		edit = (Button) v.findViewById(R.id.bn_edit);
		edit.setOnClickListener(this);
		loading = (TextView) v.findViewById(R.id.loadingId);
		loading.setVisibility(View.VISIBLE);
		group_list = new ArrayList<Group>();

		String data = UrlUtils.getNewFragment(token);
		getDataFromServer(data, groupCallBack, "Groups.aspx");
		
		// 在程序中指定popupwindow的宽度和高度
		Display display = getWindowManager().getDefaultDisplay();
		// The popup takes half of the screen's width and half of its height.
		popupWindow = new PopupWindow(v, display.getWidth() / 2,
				display.getHeight() / 2, true);
		popupWindow.setBackgroundDrawable(new ColorDrawable(getResources().
				getColor(R.color.blue)));
		ll = (RelativeLayout) findViewById(R.id.rel_home);
		// This adapter covers the empty list; groupCallBack sets a new one once groups arrive.
		GroupAdapter groupAdapter = new GroupAdapter();
		grouplistview.setSelector(R.drawable.listview_home);
		grouplistview.setAdapter(groupAdapter);
		grouplistview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				{
					// The current feed is cleared first, so the previous feed's rows never show
					// under the new title while the request runs.
					text.setVisibility(View.GONE);
					mListView.setPullLoadEnable(false);
					fragmentsAdapter.setFragments(null);
					fragmentsAdapter.notifyDataSetChanged();
					fragments_list.clear();
					// Clears the new-content flag, so the row loses its marker the next time it is
					// drawn.
					group_list.get(position).setHasNewFrag("N");
					showProgress();
					// The list's tag holds row 0's layout, which GroupAdapter highlights at start
					// because sposition begins at 0; picking any other row removes that highlight.
					if (position != 0) {
						LinearLayout lin = (LinearLayout) grouplistview
								.getTag();
						lin.setBackgroundResource(0);
					}
					v.setBackgroundResource(R.drawable.groupitembule);
					// The earlier highlight is cleared only when a different row is picked;
					// tapping the same row again keeps it.
					if (last_item != -1 && last_item != position) {
						oldView.setBackgroundResource(0);
					}

					oldView = v;
					last_item = position;
					sposition = position;
					pagenum = 1;
					isfromcache = false;
					// Rows 0 and 1 are the fixed entries that groupCallBack inserts; every row
					// from 2 on is a server group, and its groupID is sent.
					switch (position) {
					case 0:
						requestData(0, null, pagenum, isfromcache);
						requestContent(allfragmentData, path);
						titleName.setText(loginUserName);
						userName = loginUserName;
						groupName.setText(loginUserName);
						type = 0;
						popupWindow.dismiss();

						break;
					case 1:
						requestData(1, null, pagenum, isfromcache);
						requestContent(myfragmentData, path);
						titleName.setText(group_list.get(position).getGroupName());
						userName = group_list.get(position).getGroupName();
						groupName.setText(group_list.get(position).getGroupName());
						type = 1;
						popupWindow.dismiss();

						break;
					default:
						groupID = group_list.get(position).getGroupID();
						requestData(2, groupID, pagenum, isfromcache);
						requestContent(groupfragmentData, path);
						titleName.setText(group_list.get(position).getGroupName());
						userName = group_list.get(position).getGroupName();
						groupName.setText(group_list.get(position).getGroupName());
						type = 2;
						popupWindow.dismiss();

						break;

					}

				}

			}
		});
	}

	private DataCallback<String> groupCallBack = new DataCallback<String>() {

		@Override
		public void processData(String data, boolean paramBoolean) {
			// Every response first empties the list. On success the two fixed entries go to
			// indices 0 and 1, then each element of the "data" array is parsed as a group, so
			// server groups start at index 2.
			group_list.clear();
			// When data is null the list stays empty and the loading text stays visible, so the
			// next tap on the header rebuilds the popup and fetches again.
			if (data != null) {
				loading.setVisibility(View.GONE);
				Group allgroup = new Group();
				allgroup.setGroupName("全公司的动态");
				group_list.add(0, allgroup);
				Group mygroup = new Group();
				mygroup.setGroupName("我发布的动态");
				group_list.add(1, mygroup);
				try {
					JSONObject object = new JSONObject(data);
					JSONArray array = new JSONArray(object.getString("data"));
					for (int i = 0; i < array.length(); i++) {
						String entity = array.getString(i);
						JsonParserUtil.parseGroup(entity,
								new ParseCallBack<Group>() {

									@Override
									public void parseJson(Group t) {
										group_list.add(t);

									}
								});

					}
					grouplistview.setAdapter(new GroupAdapter());
				}

				catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
	};

	private void showProgress() {
		// Looks the bar up again before showing it, so it works even if dialogBar was never
		// assigned.
		dialogBar = (ProgressBar) findViewById(R.id.progressbarId);
		dialogBar.setVisibility(View.VISIBLE);

	}

	private void stopProgressBar() {
		if (dialogBar != null && dialogBar.getVisibility() == View.VISIBLE) {
			dialogBar.setVisibility(View.GONE);
		}

	}

	/**
	 * Reads group_list directly, so changes to that list show on the next redraw; every call
	 * inflates a new row without reusing convertView.
	 */
	class GroupAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return group_list.size();
		}

		@Override
		public Object getItem(int position) {
			return group_list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = View.inflate(getApplicationContext(),
					R.layout.group_popupwindowitem, null);
			// 再popupwindow关闭后显示最后一次选中的一项
			oldLinearLayout = (LinearLayout) view.findViewById(R.id.lin);
			TextView tv = (TextView) view.findViewById(R.id.groupName);
			ImageView flag = (ImageView) view.findViewById(R.id.flag);
			// The new-content marker is shown only when the flag is exactly "Y".
			if (group_list.get(position).getHasNewFrag() != null
					&& group_list.get(position).getHasNewFrag().equals("Y")) {
				flag.setVisibility(View.VISIBLE);
			}
			tv.setText(group_list.get(position).getGroupName());
			// Row 0's layout is stored as the list's tag so that the item click handler can clear
			// its highlight.
			if (position == 0) {
				grouplistview.setTag(oldLinearLayout);
			}
			// The highlight follows sposition, so reopening the popup shows the last pick.
			if (sposition == position) {
				oldLinearLayout
						.setBackgroundResource(R.drawable.groupitembule);
			} else {
				oldLinearLayout.setBackgroundResource(0);
			}
			return view;
		}

	}

	private long exitTime = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isOver = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The first back press shows a toast and records the time; a second press within 2000
			// ms closes all activities through GlobleData.exit. Back is always consumed.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				StoutUtils.showToast(HomeActivity.this, R.string.clickagain);
				exitTime = System.currentTimeMillis();
				isOver = true;
			} else {
				GlobleData.getInstance().exit();
				isOver = true;
			}
		} else {
			isOver = super.onKeyDown(keyCode, event);
		}
		return isOver;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Constant.isCanOnclicked = true;
		// A GlobleData.GLOBLEDATATYPE value of 1 asks for page 1 of the current feed to be
		// reloaded in place of the list. Resetting it here means that the onResume that follows
		// onRestart does not reload a second time.
		if (GlobleData.GLOBLEDATATYPE == 1) {
			GlobleData.GLOBLEDATATYPE = 0;
			isUP = true;
			pagenum = 1;
			switch (type) {
			case 0:
				requestData(0, null, 1, false);
				requestContent(allfragmentData, path);
				break;
			case 1:
				requestData(1, null, 1, false);
				requestContent(myfragmentData, path);
				break;

			default:
				requestData(type, groupID, 1, false);
				requestContent(groupfragmentData, path);
				break;
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		Constant.isCanOnclicked = true;
		// The same reload as in onRestart, for returns that skip onRestart; the flag is reset, so
		// each request is handled once.
		if (GlobleData.GLOBLEDATATYPE == 1) {
			GlobleData.GLOBLEDATATYPE = 0;
			isUP = true;
			pagenum = 1;
			switch (type) {
			case 0:
				requestData(0, null, 1, false);
				requestContent(allfragmentData, path);

				break;
			case 1:
				requestData(1, null, 1, false);
				requestContent(myfragmentData, path);

				break;

			default:
				requestData(type, groupID, 1, false);
				requestContent(groupfragmentData, path);

				break;
			}
		}

	}

	public void showUpdateDialog() {
		View dialog_view = LayoutInflater.from(HomeActivity.this).inflate(
				R.layout.notifydialog, null);
		TextView titleText = (TextView) dialog_view
				.findViewById(R.id.notifyTitleTextId);
		TextView mesText = (TextView) dialog_view
				.findViewById(R.id.notifyMsgTextId);
		Button okBtn = (Button) dialog_view.findViewById(R.id.btnOkId);
		Button cancelBtn = (Button) dialog_view.findViewById(R.id.btnCancelId);
		// The dialog is shown first, then its whole window content is replaced with the custom
		// layout at the width given by the alertdialogwidth dimension.
		final Dialog dialog = new AlertDialog.Builder(HomeActivity.this).show();
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams((int) getResources().getDimension(R.dimen.alertdialogwidth),
		        ViewGroup.LayoutParams.WRAP_CONTENT);
		// 替换整个对话框窗口的布局
		dialog.setContentView(dialog_view, layoutParams);
		dialog.show();
		titleText.setText("升级提醒");
		mesText.setText("检测到新版本，现在是否要更新新版本?");
		okBtn.setText("立即更新");
		cancelBtn.setText("稍后再说");
		okBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The APK is written to external storage, so nothing is downloaded unless that
				// storage is mounted.
				if (!Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					Toast.makeText(getApplicationContext(), "sd卡不可用,下载失败",
							Toast.LENGTH_SHORT).show();
				} else {
					pd = new ProgressDialog(HomeActivity.this);
					pd.setTitle("更新");
					pd.setMessage("正在下载");
					pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					pd.show();
					// Downloads off the main thread and passes pd to HttpUtil.download.
					// Installation runs only when a file came back and hasSameSignature accepts
					// it; otherwise message 4 goes to handler.
					new Thread() {
						@Override
						public void run() {
							File file = new File(Environment
									.getExternalStorageDirectory(),
									"tongshijian/tongshijian.apk");
							file = HttpUtil.download(pd, url,
									file.getAbsolutePath());
							if (file != null && hasSameSignature(file)) {
								// 安装应用程序
								installApk(file);
							} else {
								// 下载失败
								Message msg = Message.obtain();
								msg.what = 4;
								handler.sendMessage(msg);
							}
							pd.dismiss();
						};
					}.start();
				}
			}
		});
		cancelBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Storing the current time as "time" makes loadViewLayout skip the version check
				// for the next 48 hours.
				dialog.cancel();
				long time = System.currentTimeMillis();
				Editor edit = sp.edit();
				edit.putLong("time", time);
				edit.commit();
			}
		});
	}

	/**
	 * Returns true only when the archive can be read, declares this app's package name, and its
	 * non-empty signature set equals the installed app's non-empty set, in any order; any
	 * exception gives false.
	 */
	private boolean hasSameSignature(File file) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| !getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if (installed.signatures == null || installed.signatures.length == 0) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(installed.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Hands the file to the system installer through ACTION_VIEW with the APK MIME type, then
	 * closes this activity.
	 */
	private void installApk(File file) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		startActivity(intent);

		finish();
	}


}
