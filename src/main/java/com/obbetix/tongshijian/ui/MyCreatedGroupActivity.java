/*
 * Lists the groups the user created, loaded from the "Groups.aspx" endpoint, and opens a group's
 * member list on tap. getdata shows the progress bar and fetches the list on a background thread,
 * then posts the raw reply or a failure to the handle Handler. The Handler runs on the main
 * thread, parses the rows into the shared data list and attaches GroupAdapter. The progress bar's
 * visibility marks a load in progress, so onTouchEvent reloads only while it is hidden and the
 * list is empty. Rows reuse the joined-groups row layout with the join and quit buttons hidden.
 */
package com.obbetix.tongshijian.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obbetix.tongshijian.config.GlobleData;
import com.obbetix.tongshijian.util.HttpUtil;
import com.obbetix.tongshijian.util.StoutUtils;
import com.obbetix.tongshijian.util.UrlUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyCreatedGroupActivity extends Activity implements OnClickListener {
	private ImageButton backhome;
	private TextView title;
	private ListView mlistView;
	public static String path = "Groups.aspx";
	public String token;
	/**
	 * One request for page 1 with page size 1000, so the list arrives in a single call.
	 */
	private int pagesize = 1000, pagenum = 1;
	GroupAdapter groupAdaper;
	/**
	 * Rows for the adapter, each holding GroupID, GroupName and IsPrivate strings; successful
	 * loads append to it, and reloads are only offered while it is empty.
	 */
	private List<Map<String,Object>> data = new ArrayList<Map<String,Object>>();
	
	private ProgressBar dialogBar;
	
	public static final int SUCCESS = 1;
	public static final int NET_FAIL = 2;
	public static final int FAIL = 3;
	private TextView reClickLoadingText;
	/**
	 * Bound to the main thread; each message hides the progress bar and shows the list before its
	 * own case runs.
	 */
	private Handler handle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			stopProgressBar();
			mlistView.setVisibility(View.VISIBLE);
			switch (msg.what) {
			case SUCCESS: 
				String obj = (String) msg.obj;
				try {
					// The reply must be a JSON object with a "data" array whose entries carry all
					// three fields; otherwise the errorparam toast shows and no adapter is
					// attached.
					JSONArray jsonArray = new JSONObject(obj).getJSONArray("data");
				    for(int i =0;i < jsonArray.length();i++){
				    	JSONObject j = (JSONObject) jsonArray.opt(i);
				    	Map<String,Object> map = new HashMap<String,Object>();
				    	map.put("GroupID",j.getString("GroupID"));
				    	map.put("GroupName",j.getString("GroupName"));
				    	map.put("IsPrivate",j.getString("IsPrivate"));
				    	data.add(map);
				    }
				    // The adapter inflates its rows with the activity as context.
				    groupAdaper = new GroupAdapter(MyCreatedGroupActivity.this);
				    mlistView.setAdapter(groupAdaper);
				} catch (Exception e) {
					StoutUtils.showToast(getApplicationContext(), R.string.errorparam);	
				}
				break;
			case NET_FAIL:
				StoutUtils.showToast(getApplicationContext(), R.string.checknetstate);	
				// The retry text appears only when nothing has been loaded.
				if(data.size() == 0)
					reClickLoadingText.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GlobleData.getInstance().addActivity(this);
		// Shares the my_add_group layout; only the title set in initView differs.
		setContentView(R.layout.my_add_group);
		SharedPreferences pre=this.getSharedPreferences("userInfo",Context.MODE_PRIVATE);
		token = pre.getString("token", null);	
		// The progress bar is not shown here; getdata shows it when it starts.
		initView();
		boolean isNetFlag = HttpUtil.checkReqestNetworkState(MyCreatedGroupActivity.this);
		if(isNetFlag){
			getdata();	
		}else{
			// On an offline start no request is sent and the retry text is shown; stopProgressBar
			// does nothing because the bar has not been looked up yet.
			showToast(R.string.checknetstate);
			if(data.size() == 0)
				reClickLoadingText.setVisibility(View.VISIBLE);
			stopProgressBar();
		}
	}

	private void initView() {
		backhome = (ImageButton) findViewById(R.id.ib_backhome);
		backhome.setOnClickListener(this);
		mlistView = (ListView) findViewById(R.id.lv_group);
		title = (TextView) findViewById(R.id.tv_title);
		title.setText("我创建的群组");
		reClickLoadingText = (TextView)findViewById(R.id.reclickLoadingId);
		reClickLoadingText.setOnClickListener(this);
	}
	
	
	
	/**
	 * Shows the bar, then posts SUCCESS with the reply text, or NET_FAIL when the reply is null or
	 * anything throws.
	 */
	private void getdata() {
		startProgressNoticefy();
		new Thread(new Runnable() {

			@Override
			public void run() {
				Message message = new Message();
			try {
				// This local data holds the request body and hides the data list field.
				String data = UrlUtils.createGroupJson(pagesize, pagenum, token);
				String obj = HttpUtil.SendRequest(getApplicationContext(), data, path);
				if(obj != null){
					message.obj = obj;
					message.what = SUCCESS;
					handle.sendMessage(message);
        }  else{
					message.what = NET_FAIL;
					handle.sendMessage(message);
         }
				} catch (Exception e) {
					e.printStackTrace();
					message.what = NET_FAIL;
					handle.sendMessage(message);
				}
			}
		}).start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_backhome:
			skipMainActiivity();
			break;
		case R.id.reclickLoadingId:
			showProgress();
			reClickLoadingText.setVisibility(View.GONE);
			getdata();
			break;
		default:
			break;
		}

	}
	
	/**
	 * Finishes every non-null activity in GlobleData.multyActivitys, clears that list and starts
	 * MainActivity.
	 */
	private void skipMainActiivity(){
		List<Activity> multyActivitys = GlobleData.multyActivitys;
		for(Activity activity : multyActivitys){
			if(activity != null)
				activity.finish();
		}
		multyActivitys.clear();
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		startActivity(intent);
	}
	
	private void startProgressNoticefy(){
		if(dialogBar == null)
			dialogBar = (ProgressBar) findViewById(R.id.progressbarId);
		dialogBar.setVisibility(View.VISIBLE);
	}
	
	private void stopProgressBar() {

		// dialogBar is still null when no load has started, as on an offline start.
		if (dialogBar != null)
			dialogBar.setVisibility(View.GONE);
	}

	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While nothing is loaded, a touch not consumed by a child view reissues the request when
		// it lifts, unless a request is still loading.
		if(event.getAction() == MotionEvent.ACTION_UP && data != null && data.size() == 0
				&& (dialogBar == null || dialogBar.getVisibility() != View.VISIBLE)){
			showProgress();
			reClickLoadingText.setVisibility(View.GONE);
			getdata();
		}
		return super.onTouchEvent(event);
	}
	
	private void showProgress() {

		if (dialogBar == null)
			dialogBar = (ProgressBar) findViewById(R.id.progressbarId);
		dialogBar.setVisibility(View.VISIBLE);
	}
	
	private void showToast(int showMessageSourceId) {

		StoutUtils.showToast(this, showMessageSourceId);
	}
	
	/**
	 * Reads the outer data list directly; item ids are positions.
	 */
	class GroupAdapter extends BaseAdapter{
		private LayoutInflater mInflater = null;

		private GroupAdapter(Context context) {
			// 根据context上下文加载布局
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// How many items are in the data set represented by this adapter
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			// Get the data item associated with the specified position
			// in the data set.
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Get the row id associated with the specified position in the
			// list.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			String isprivate = data.get(position).get("IsPrivate").toString().trim();
			// A new row is inflated on each call instead of reusing convertView, so the position
			// tags always match the data index.
			convertView = mInflater.inflate(R.layout.add_groupitem, null);
			HolderView holderview = new HolderView();
			holderview.groupName = (TextView) convertView
					.findViewById(R.id.tv_groupname);
			holderview.groupMember = (Button) convertView
					.findViewById(R.id.bt_member);
			holderview.quit = (Button) convertView.findViewById(R.id.bt_quit);
			holderview.join = (Button) convertView.findViewById(R.id.bt_join);
			holderview.join.setText("加入");
			holderview.quit.setText("退出");
			holderview.groupLockIcon = (ImageView)convertView.findViewById(R.id.groupLockIcon);
			
			holderview.quit.setTag(position);
			holderview.groupMember.setTag(position);
			holderview.join.setTag(position);
			convertView.setTag(holderview);
			// The lock icon stays only for rows whose IsPrivate is "Y".
			if(!isprivate.equals("Y")){
				holderview.groupLockIcon.setVisibility(View.INVISIBLE);
				
			}
			holderview.groupName.setText((String) data.get(position).get("GroupName"));
			// Both quit and join are hidden, leaving the member button as the only action.
			holderview.quit.setVisibility(View.GONE);
			holderview.join.setVisibility(View.GONE);
			holderview.groupMember.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(),
							GroupMemberActivity.class);
					// The tag gives the row index; its GroupID goes to GroupMemberActivity as the
					// "GroupID" extra.
					int position = Integer.parseInt(v.getTag().toString());
					String groupID = (String) data.get(position).get("GroupID");
					intent.putExtra("GroupID", groupID);
					System.out.println(v.getTag().toString()+"++++++++++++++++++++v.getTag().toString()");
					startActivity(intent);
				}
			});

			return convertView;
		}
		
		
		
	}
  
	/**
	 * Holds one row's views and is set as that row's tag.
	 */
	class HolderView {
		public TextView groupName;
		public ImageView  groupLockIcon;
		public Button groupMember, join, quit;
	}

	
}
