/*
 * Shows the groups the user has joined, loaded from the "Groups.aspx" endpoint, and lets the user
 * open a group's member list or leave a group. getdata and ExitGroup do their network work on
 * background threads and report back through the handle Handler. Its handleMessage runs on the
 * main thread, fills or edits the shared data list and refreshes GroupAdapter. The progress bar's
 * visibility doubles as the loading flag: it is shown before a request and hidden on every reply,
 * and onTouchEvent only retries while it is hidden and data is empty. The back button finishes the
 * registered activities and returns to MainActivity.
 */
package com.obbetix.tongshijian.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.view.ViewGroup.LayoutParams;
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

public class MyAddGroupActivity extends Activity implements OnClickListener {
	private ImageButton backhome;
	private TextView title;
	private ListView mlistView;
	/**
	 * Endpoint passed to HttpUtil.SendRequest for both the list request and the exit request.
	 */
	public static String path = "Groups.aspx";
	public String token;
	/**
	 * One request for page 1 with page size 1000, so the list is fetched in a single call with no
	 * paging.
	 */
	private int pagesize = 1000, pagenum = 1;
	/**
	 * Row index of the last pressed quit button; the row click writes it and the background exit
	 * thread reads it later.
	 */
	private int selectIndex = 0;
	private int tag = 1;
	GroupAdapter groupAdaper;
	/**
	 * Rows backing GroupAdapter, each a map of GroupID, GroupName, IsPrivate and IsMyGroup
	 * strings; successful loads append to it, and a reload is only offered while it is empty.
	 */
	private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	private ProgressBar dialogBar;
	public static final int SUCCESS = 1;
	public static final int NET_FAIL = 2;
	public static final int FAIL = 3;
	public static final int EGSUCCESS = 4;
	public static final int JOINSUCCESS = 5;
	
	private TextView reClickLoadingText;

	/**
	 * Bound to the thread that created the activity, so all view and list changes happen there;
	 * every message first hides the progress bar and shows the list, whatever its result.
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
					// The reply must be a JSON object with a "data" array; a missing array or
					// field throws and shows the errorparam toast, leaving any rows already added
					// in data but no adapter attached.
					JSONArray jsonArray = new JSONObject(obj)
							.getJSONArray("data");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject j = (JSONObject) jsonArray.opt(i);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("GroupID", j.getString("GroupID"));
						map.put("GroupName", j.getString("GroupName"));
						map.put("IsPrivate", j.getString("IsPrivate"));
						map.put("IsMyGroup", j.getString("IsMyGroup"));
						data.add(map);
					}
					// A new adapter is attached after each load rather than notifying an existing
					// one.
					groupAdaper = new GroupAdapter(getApplicationContext());
					mlistView.setAdapter(groupAdaper);
				} catch (Exception e) {
					StoutUtils.showToast(getApplicationContext(),
							R.string.errorparam);
				}
				break;
			case NET_FAIL:
				StoutUtils.showToast(getApplicationContext(),
						R.string.checknetstate);
				// The retry text only appears when nothing has been loaded yet, so a failed reload
				// over an existing list just shows the toast.
				if(data.size() == 0)
					reClickLoadingText.setVisibility(View.VISIBLE);
				break;

			case EGSUCCESS:
				// msg.obj is the boxed row index sent by ExitGroup; leaving the third row gives 2,
				// that map is removed and the later rows move up one place.
				int index = Integer.parseInt(msg.obj.toString());
				data.remove(index);
				groupAdaper.notifyDataSetChanged();
				StoutUtils.showToast(getApplicationContext(), R.string.exitGroup);
				break;
			// FAIL from ExitGroup lands here, so a refused exit only hides the progress bar.
			default:
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GlobleData.getInstance().addActivity(this);
		setContentView(R.layout.my_add_group);
		SharedPreferences pre = this.getSharedPreferences("userInfo",
				Context.MODE_PRIVATE);
		// The token is null when none has been saved; it is passed as-is into every request body.
		token = pre.getString("token", null);
		// setContentView must already have run, because the progress bar is found by id here.
		startProgressNoticefy();
		initView();
		boolean isNetFlag = HttpUtil.checkReqestNetworkState(MyAddGroupActivity.this);
		// Without a network the request is skipped, the retry text is shown and the bar is hidden
		// again.
		if(isNetFlag){
			getdata();	
		}else{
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
		title.setText("我加入的群组");
		reClickLoadingText = (TextView)findViewById(R.id.reclickLoadingId);
		reClickLoadingText.setOnClickListener(this);
	}

	/**
	 * Callers show the progress bar first; this only starts the worker thread, which posts SUCCESS
	 * with the raw reply text, or NET_FAIL when the reply is null or anything throws.
	 */
	private void getdata() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				Message message = new Message();
				try {
					// This local data holds the request body and hides the data list field inside
					// run.
					String data = UrlUtils.getJoinAllGroup(pagesize, pagenum,
							token);
					String obj = HttpUtil.SendRequest(
							getApplicationContext(), data, path);
					if (obj != null) {
						message.obj = obj;
						message.what = SUCCESS;
						handle.sendMessage(message);
					} else {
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
			// The bar is shown before the request so that onTouchEvent does not start a second one
			// in the meantime.
			showProgress();
			reClickLoadingText.setVisibility(View.GONE);
			getdata();
			break;
		default:
			break;
		}

	}

	/**
	 * Reads the activity's data list directly, so rows are updated by changing that list and
	 * calling notifyDataSetChanged; item ids are simply positions.
	 */
	class GroupAdapter extends BaseAdapter {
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

			String isprivate = data.get(position).get("IsPrivate").toString()
					.trim();
			// convertView is ignored and a fresh row is inflated on each call, so the position
			// tags set below always match the current data index.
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
			holderview.groupLockIcon = (ImageView) convertView
					.findViewById(R.id.groupLockIcon);

			holderview.quit.setTag(position);
			holderview.groupMember.setTag(position);
			holderview.join.setTag(position);
			convertView.setTag(holderview);
			// The lock icon stays visible only when IsPrivate is exactly "Y" after trimming.
			if (!isprivate.equals("Y")) {
				holderview.groupLockIcon.setVisibility(View.INVISIBLE);

			}
			// Join never applies on this screen; quit is hidden for rows whose IsMyGroup is "Y".
			holderview.join.setVisibility(View.GONE);
			if(data.get(position).get("IsMyGroup").toString().trim().equals("Y"))
				holderview.quit.setVisibility(View.GONE);

			holderview.groupName.setText((String) data.get(position)
					.get("GroupName"));

			holderview.quit.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The row index comes from the button tag and is kept in selectIndex for the
					// OK handler.
					selectIndex = Integer.parseInt(v.getTag().toString());
					View contentView = LayoutInflater.from(
							MyAddGroupActivity.this).inflate(
							R.layout.notifydialog, null);
					TextView titleText = (TextView) contentView
							.findViewById(R.id.notifyTitleTextId);
					TextView mesText = (TextView) contentView
							.findViewById(R.id.notifyMsgTextId);
					titleText.setText("退出群组");
					mesText.setText("确认退出群组吗?");
					Button okBtn = (Button) contentView
							.findViewById(R.id.btnOkId);
					Button cancelBtn = (Button) contentView
							.findViewById(R.id.btnCancelId);
					okBtn.setText("是");
					cancelBtn.setText("否");
					// The builder's show creates an empty dialog, whose content is then replaced
					// by the custom layout at the width from alertdialogwidth.
					final Dialog dialog = new AlertDialog.Builder(
							MyAddGroupActivity.this).show();
					LayoutParams layoutParams = new LayoutParams((int) getResources().getDimension(R.dimen.alertdialogwidth), LayoutParams.WRAP_CONTENT);
					dialog.setContentView(contentView, layoutParams);
					dialog.show();
					okBtn.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// The exit request runs on a new thread because ExitGroup calls the
							// network directly; it reads selectIndex when that thread runs.
							dialog.cancel();
							new Thread(new Runnable() {

								@Override
								public void run() {
									ExitGroup(selectIndex);

								}
							}).start();

						}
					});
					cancelBtn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.cancel();
						}
					});
				}

			});
			holderview.groupMember.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(),
							GroupMemberActivity.class);
					// The tag gives the row index, whose GroupID is passed to GroupMemberActivity
					// as the "GroupID" extra.
					int position = Integer.parseInt(v.getTag().toString());
					String groupID = (String) data.get(position).get("GroupID");
					intent.putExtra("GroupID", groupID);
					startActivity(intent);
				}
			});

			return convertView;
		}

	}

	/**
	 * References to one row's views, stored as that row's tag.
	 */
	class HolderView {
		public TextView groupName;
		public ImageView groupLockIcon;
		public Button groupMember, join, quit;

	}

	/**
	 * Called off the main thread; looks up the row's group id and sends the exit request. It posts
	 * EGSUCCESS with the position when the reply's "code" is "success", FAIL for any other code,
	 * and NET_FAIL for a null reply or any exception, including a missing "code".
	 */
	private void ExitGroup(int position) {
		Message message = new Message();
		String groupid = data.get(position).get("GroupID").toString().trim();
		try {
			String data = UrlUtils.getExitGroupItemJson(token, groupid);
			String obj = HttpUtil.SendRequest(getApplicationContext(),
					data, path);
			if (obj != null) {
				JSONObject jsonObject = new JSONObject(obj);
				String code = jsonObject.getString("code");
				if (code.equals("success")) {
					message.obj = position;
					message.what = EGSUCCESS;
				} else {
					message.what = FAIL;
				}
				handle.sendMessage(message);
			} else {
				message.what = NET_FAIL;
				handle.sendMessage(message);
			}
		} catch (Exception e) {
			e.printStackTrace();
			message.what = NET_FAIL;
			handle.sendMessage(message);
		}
	}

	/**
	 * Finishes every non-null activity in GlobleData.multyActivitys, empties that list and then
	 * starts MainActivity.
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
		// The bar is looked up once and cached; showProgress does the same.
		if(dialogBar == null)
			dialogBar = (ProgressBar) findViewById(R.id.progressbarId);
		dialogBar.setVisibility(View.VISIBLE);
	}
	
	private void stopProgressBar() {

		// The guard covers the case where no show call has looked the bar up yet.
		if (dialogBar != null)
			dialogBar.setVisibility(View.GONE);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While the list is empty and nothing is loading, a touch that no child view consumes
		// reissues the request when it lifts, and hides the retry text.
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

}
