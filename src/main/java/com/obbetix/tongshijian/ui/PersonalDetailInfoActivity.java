/*
 * Shows one user's profile, loaded from the server with the "useId" and "token" extras of the
 * starting intent. The request runs as a ThreadPoolManager task, and its outcome comes back to the
 * UI thread as a Handler message that refreshHand turns into list rows or an error toast. The
 * entity field stays null until a parsed profile arrives; while it is null, a tap on the retry
 * text or any touch the views do not consume sends the request again. The activity registers
 * itself in GlobleData.multyActivitys so the home button can finish every registered screen at
 * once.
 */
package com.obbetix.tongshijian.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obbetix.tongshijian.adapter.UserDetailInfoAdapter;
import com.obbetix.tongshijian.config.GlobleData;
import com.obbetix.tongshijian.domian.UserdetailInfoEntity;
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
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PersonalDetailInfoActivity extends Activity implements
		View.OnClickListener {

	private LayoutInflater inflater;
	private TextView baseText0,baseText1,baseText2 ,baseText3;
	private CornerListView baseinfoList0,baseinfoList1;
	
	private CornerListView educationList;
	private CornerListView jobList;
	private ThreadPoolManager manager;
	private ImageButton homeBtn, backBtn;
	private TextView reClickLoadingText;
	private ProgressBar showBar, loadingBar;
	private TextView educationContent, jobContentText;
	private UserdetailInfoEntity entity;
	private UserDetailInfoAdapter adapter0;
	private UserDetailInfoAdapter adapter1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Added before anything else and removed in onDestroy; skipMainActiivity finishes and
		// clears every entry in this shared list.
		GlobleData.multyActivitys.add(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_details_info);
		// Both progress bars are shown first, and the request starts last because initRequestInweb
		// uses manager and reClickLoadingText, which only setInitControls assigns.
		showDialog();
		showLoadingBar();
		setInitControls();
		initRequestInweb();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		GlobleData.multyActivitys.remove(this);
	}

	private void setInitControls() {
		ImageButton backImg = (ImageButton) findViewById(R.id.imgBtnFunction1Id);// 返回
		backImg.setBackgroundResource(R.drawable.tab_back_selector);
		backImg.setVisibility(View.VISIBLE);
		backImg.setOnClickListener(this);

		ImageButton homeImg = (ImageButton) findViewById(R.id.imgBtnFunction2Id);// 首页
		homeImg.setBackgroundResource(R.drawable.tab_homeselector_selector);
		homeImg.setVisibility(View.VISIBLE);
		homeImg.setOnClickListener(this);

		inflater = LayoutInflater.from(this);
		reClickLoadingText = (TextView) findViewById(R.id.reclickLoadingId);
		reClickLoadingText.setOnClickListener(this);
		manager = ThreadPoolManager.getInstance();

		// These ids are the same as backImg and homeImg above, so these fields point to the same
		// two buttons.
		backBtn = (ImageButton) findViewById(R.id.imgBtnFunction1Id);
		homeBtn = (ImageButton) findViewById(R.id.imgBtnFunction2Id);

		// 顶部标题

		TextView titleText = (TextView) findViewById(R.id.topTextContentId);
		titleText.setText(R.string.detailInfo);

		// 基本信息
		baseText0=(TextView) findViewById(R.id.baseInfoText0Id);
		baseText1=(TextView) findViewById(R.id.baseInfoText1Id);
		baseText2=(TextView) findViewById(R.id.jobTextId);
		baseText3=(TextView) findViewById(R.id.studyTextId);
		
		adapter0=new UserDetailInfoAdapter(this);
		adapter1=new UserDetailInfoAdapter(this);
		baseinfoList0 = (CornerListView) findViewById(R.id.baseInfoList0Id);
		baseinfoList1 = (CornerListView) findViewById(R.id.baseInfoList1Id);
		baseinfoList0.setAdapter(adapter0);
		baseinfoList1.setAdapter(adapter1);
		// Each listener keeps the adapter of its own list, so a tap reads the row from the data
		// behind the list that was tapped.
		baseinfoList0.setOnItemClickListener(new BaseinfoItemclicklistener(adapter0));
		baseinfoList1.setOnItemClickListener(new BaseinfoItemclicklistener(adapter1));
		// 教育内容
		educationList = (CornerListView) findViewById(R.id.educationContentList1Id);
		jobList = (CornerListView) findViewById(R.id.jobContentList1Id);

		homeBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);

	}

	/**
	 * 显示请等待
	 */
	private void showDialog() {
		if (showBar == null)
			showBar = (ProgressBar) findViewById(R.id.progressbarId);
		showBar.setVisibility(View.VISIBLE);
	}

	/**
	 * 显示正在加载条
	 */
	private void showLoadingBar() {
		if (loadingBar == null)
			loadingBar = (ProgressBar) findViewById(R.id.showprogressbarId);
		loadingBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Starts one load attempt; with no intent nothing is sent and nothing is hidden.
	 */
	private void initRequestInweb() {
		Intent intent = getIntent();
		boolean isNetFlag;
		if (intent == null) {
			return;
		}
		isNetFlag = HttpUtil.checkReqestNetworkState(PersonalDetailInfoActivity.this);
		if (isNetFlag) {
			String useId = intent.getStringExtra("useId");
			String token = intent.getStringExtra("token");
			// A missing or empty id or token never reaches the server; message 0 makes refreshHand
			// hide the bars and show the parameter error.
			if (token == null || "".equals(token) || useId == null
					|| "".equals(useId)) {
				handler.sendEmptyMessage(0);
			} else {
				request2WebGetData(useId, token);
			}

		} else {
			// Without network the bars are hidden here, and the retry text appears only while no
			// profile has loaded yet.
			showToast(R.string.checknetstate);
			closeProgressBar();
			if (entity == null) {
				reClickLoadingText.setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * Runs on a pool thread and must not touch views. Each outcome goes through the handler as a
	 * message: 1 carries the parsed entity, 2 means an IO failure or a reply that cannot be read.
	 */
	private void request2WebGetData(final String useId, final String token) {

		manager.addTask(new Runnable() {

			@Override
			public void run() {
				try {
					// The request body is built from the id and token and sent to the "User.aspx"
					// endpoint.
					String userInfoJson = UrlUtils.getUserInfoUrl(useId, token);
					String result = HttpUtil.SendRequest(PersonalDetailInfoActivity.this, userInfoJson, "User.aspx");
					// The parse callback still runs on the pool thread, so the entity is passed to
					// the UI thread in message 1 instead of being shown here.
					JsonParserUtil.parseUserInfos(result, new ParseCallBack<UserdetailInfoEntity>() {

						@Override
						public void parseJson(UserdetailInfoEntity entity) {
							Message msg = Message.obtain();
							msg.obj = entity;
							msg.what = 1;
							handler.sendMessage(msg);
						}
					});

				} catch (IOException e) {
					handler.sendEmptyMessage(2);

				} catch (Exception e) {
					handler.sendEmptyMessage(2);
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 提示信息
	 */
	private void showToast(int messageId) {
		StoutUtils.showToast(this, messageId);
	}

	/**
	 * Created without a Looper argument, so it is bound to the thread that builds the activity,
	 * and handleMessage runs where views may be changed.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			refreshHand(msg);
		}

	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgBtnFunction1Id:// 回到上个页面

			finish();
			break;
		case R.id.imgBtnFunction2Id:// 回到首页
			skipMainActiivity();
			break;
		case R.id.reclickLoadingId:
			// Once a profile is loaded the retry text does nothing.
			if (entity == null) {
				reClickLoadingText.setVisibility(View.GONE);
				showDialog();
				showLoadingBar();
				initRequestInweb();
			}

			break;
		default:
			break;
		}
	}

	/**
	 * Every known code hides both progress bars; only code 1 stores the entity, and that stops the
	 * retry text and touch events from requesting again.
	 */
	protected void refreshHand(Message msg) {
		switch (msg.what) {
		case 0:
			closeProgressBar();
			showToast(R.string.errorparam);
			break;
		case 1:

			closeProgressBar();
			entity = (UserdetailInfoEntity) msg.obj;
			addData2List(entity);
			break;
		case 2:
			closeProgressBar();
			showToast(R.string.errorrequest);
			break;
		default:
			break;
		}
	}

	/**
	 * Each row is a one-entry map from label to value, since BaseinfoItemclicklistener reads the
	 * first key of the map as the dialog title. The first list gets six rows at positions 0 to 5
	 * (name, sex, birthday, department, position, blood type) and the second gets five (email,
	 * mobile, QQ, MSN, Weibo).
	 */
	private void addData2List(UserdetailInfoEntity entity) {
		// 基本信息
		
		if (entity == null) {
			return;
		}
		baseText0.setVisibility(View.VISIBLE);
		baseText1.setVisibility(View.VISIBLE);
		baseText2.setVisibility(View.VISIBLE);
		baseText3.setVisibility(View.VISIBLE);
		
		List<HashMap<String, String>> list0=new ArrayList<HashMap<String,String>>();
		List<HashMap<String, String>> list1=new ArrayList<HashMap<String,String>>();
		HashMap<String, String> userMap0 = new HashMap<String, String>();
		userMap0.put("姓名:", entity.getUserName());
		list0.add(0,userMap0);
		HashMap<String, String> userMap01 = new HashMap<String, String>();
		userMap01.put("性别:", entity.getSex());
		list0.add(1,userMap01);
		HashMap<String, String> userMap02 = new HashMap<String, String>();
		userMap02.put("生日:", entity.getBirthday());
		list0.add(2,userMap02);
		HashMap<String, String> userMap03 = new HashMap<String, String>();
		userMap03.put("部门:", entity.getDepartment());
		list0.add(3,userMap03);
		HashMap<String, String> userMap04 = new HashMap<String, String>();
		userMap04.put("职位:", entity.getPosition());
		list0.add(4,userMap04);
		HashMap<String, String> userMap05 = new HashMap<String, String>();
		userMap05.put("血型:", entity.getBlood());
		list0.add(5,userMap05);
		adapter0.setData(list0);
		adapter0.notifyDataSetChanged();
		
		HashMap<String, String> userMap1 = new HashMap<String, String>();
		userMap1.put("邮箱:", entity.getEmail());
		list1.add(0,userMap1);
		HashMap<String, String> userMap11 = new HashMap<String, String>();
		userMap11.put("手机:", entity.getMobile());
		list1.add(1,userMap11);
		HashMap<String, String> userMap12 = new HashMap<String, String>();
		userMap12.put("QQ:", entity.getQq());
		list1.add(2,userMap12);
		HashMap<String, String> userMap13 = new HashMap<String, String>();
		userMap13.put("MSN:", entity.getMsn());
		list1.add(3,userMap13);
		HashMap<String, String> userMap14 = new HashMap<String, String>();
		userMap14.put("新浪微博:", entity.getSinaWeibo1());
		list1.add(4,userMap14);
		adapter1.setData(list1);
		adapter1.notifyDataSetChanged();

		// 教育经历
		String eduContent = entity.getEducation();
		// The education list is shown only when the text is non-blank after trimming, and the
		// trimmed text is its single row.
		if (eduContent != null && !"".equals(eduContent.trim())) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					R.layout.personalinfo_detail_item, new String[]{ eduContent.trim()});
			educationList.setAdapter(adapter);
			educationList.setBackgroundResource(R.drawable.shape_bg_listview);
			
			educationList.setVisibility(View.VISIBLE);
		}

		// 工作经验的内容
		String jobContent = entity.getWorkExperience();
		// Blankness is tested on the trimmed text, but the row shows the work experience as
		// received.
		if (jobContent != null && !"".equals(jobContent.trim())) {
			ArrayAdapter<String> jobAdapter = new ArrayAdapter<String>(this,
					R.layout.personalinfo_detail_item, new String[]{ jobContent});
			jobList.setAdapter(jobAdapter);
			jobList.setBackgroundResource(R.drawable.shape_bg_listview);
			jobList.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * The null checks let this run even when a bar was never looked up.
	 */
	private void closeProgressBar() {
		if (loadingBar != null) {
			loadingBar.setVisibility(View.GONE);
		}
		if (showBar != null) {
			showBar.setVisibility(View.GONE);
		}
	}

	/**
	 * 去到首页
	 */
	private void skipMainActiivity() {
		// Every registered activity, this one included, is finished and the list emptied before
		// MainActivity starts.
		List<Activity> multyActivitys = GlobleData.multyActivitys;
		for (Activity activity : multyActivitys) {
			if (activity != null) {
				activity.finish();
			}
		}
		multyActivitys.clear();
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		startActivity(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes this screen and returns true, so the default back handling does not also
		// run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Called only for touches no child view consumes; while nothing is loaded, each such touch
		// hides the retry text, shows the bars again and starts another request.
		if (entity == null) {
			reClickLoadingText.setVisibility(View.GONE);
			showDialog();
			showLoadingBar();
			initRequestInweb();
		}
		return super.onTouchEvent(event);
	}
	class BaseinfoItemclicklistener implements AdapterView.OnItemClickListener{
		
		BaseAdapter adapter;
		
		
		public BaseinfoItemclicklistener(BaseAdapter adapter){
			this.adapter=adapter;
		}
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The item is a one-entry map made by addData2List, so iterator.next() yields its only
			// key, the label, which becomes the dialog title.
			HashMap<String, String> adaptMap=(HashMap<String, String>) adapter.getItem(position);
			Set<String> sets =adaptMap.keySet();
			Iterator<String> iterator = sets.iterator();
			String key=iterator.next();
		    String value=adaptMap.get(key);
		    // A row with a null or empty value opens no dialog; for example, tapping the email row
		    // with no email on file does nothing.
		    if(value!=null&&!"".equals(value)){
		    	 AlertDialog.Builder alertDialog = new AlertDialog.Builder(PersonalDetailInfoActivity.this).setTitle(key)
			              .setIcon(android.R.drawable.ic_dialog_info)
			              .setMessage(value)
			              .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int which) {
			                   
			                	dialog.cancel();
			                }
			              });
		               alertDialog.create();
		               alertDialog.show();
			              
		    }
		    
		}
	}
}
