/*
 * Lets the user create a group from a name, a summary and a public or private choice, then reports
 * the server's answer as a toast. onCreate registers the activity with GlobleData, builds the
 * views and reads the saved token. Tapping save shows a dialog and a progress bar and starts a
 * worker thread. That thread checks the name, sends the request to path and posts one result code
 * to handle. handle runs on the main thread, hides the progress bar and picks the toast.
 */
package com.obbetix.tongshijian.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obbetix.tongshijian.config.GlobleData;
import com.obbetix.tongshijian.util.HttpUtil;
import com.obbetix.tongshijian.util.StoutUtils;
import com.obbetix.tongshijian.util.UrlUtils;

import java.util.List;

import org.json.JSONObject;

/**
 * @Description : 创建小组界面
 */
public class CreateGroupActivity extends Activity implements
		View.OnClickListener
{

	private ImageButton ib_backhome;

	private EditText ed_groupname;
	private EditText ed_groupsummary;
	private RadioButton radPublic;
	private RadioButton radPrivate;
	private LinearLayout ll_save;
	private RadioGroup mRadioGroup;
	private ProgressBar showBar;
	/**
	 * Holds "N" for public or "Y" for private. mChangeRadio keeps it in step with the radio group,
	 * and the worker thread reads it when it builds the request.
	 */
	private String isprivate = "N";

	private ImageButton ib_refresh;
	/**
	 * Result codes that the worker thread puts in Message.what. handle turns each of them into
	 * exactly one toast.
	 */
	public static final int CREATESUCCEES = 10;
	public static final int CREATEEXIST = 11;
	public static final int CREATENET_FAIL = 12;
	public static final int CREATEISNULL = 13;
	public static final int CREATETOOLONG = 14;
	public static final int CREATEFAIL = 15;
	/**
	 * Endpoint name handed to HttpUtil.SendRequest together with the request built by
	 * UrlUtils.createNewGroupJson.
	 */
	public static String path = "Groups.aspx";
	/**
	 * Read from the "userInfo" preferences in onCreate; it is null when no token was ever stored,
	 * and it is passed on unchanged.
	 */
	public String token;
	/**
	 * Created again on every save click; handleMessage dismisses it, so a message must never
	 * arrive before onClick has set it.
	 */
	ProgressDialog pd;

	// /////////////提交小组内容///////////////
	private Handler handle = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			pd.dismiss();
			stopShowProgressBar();
			switch (msg.what)
			{
			case CREATESUCCEES:
				StoutUtils.showToast(getApplicationContext(),
						R.string.createGroupSuc);
				// Clears the form after a success. Checking radPublic fires mChangeRadio, which
				// sets isprivate back to "N".
				ed_groupname.setText("");
				ed_groupsummary.setText("");
				radPublic.setChecked(true);
				break;
			case CREATEEXIST:
				StoutUtils.showToast(getApplicationContext(),
						R.string.groupNameExist);
				break;
			case CREATENET_FAIL:
				StoutUtils.showToast(getApplicationContext(),
						R.string.checknetstate);
				break;
			case CREATEISNULL:
				StoutUtils.showToast(getApplicationContext(),
						R.string.groupNameNoNull);
				break;
			case CREATETOOLONG:
				StoutUtils.showToast(getApplicationContext(),
						R.string.groupNameNoMore);
				break;
			case CREATEFAIL:
				StoutUtils.showToast(getApplicationContext(),
						R.string.errorrequest);
				break;
			default:
				break;
			}

		}

	};
	private RadioGroup.OnCheckedChangeListener mChangeRadio = new RadioGroup.OnCheckedChangeListener()
	{

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId)
		{
			// Checks the ids of both buttons; an id that matches neither leaves isprivate as it
			// was.
			if (checkedId == radPublic.getId())
			{
				isprivate = "N";
			} else if (checkedId == radPrivate.getId())
			{
				isprivate = "Y";
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		GlobleData.getInstance().addActivity(this);
		setContentView(R.layout.create_group);
		// The views must exist before any listener can fire, so they are bound before the token is
		// read.
		initView();
		SharedPreferences spref = getSharedPreferences("userInfo",
				Context.MODE_PRIVATE);
		token = spref.getString("token", null);
	}

	private void initView()
	{
		ImageButton backImg = (ImageButton) findViewById(R.id.imgBtnFunction1Id);
		backImg.setBackgroundResource(R.drawable.tab_homeselector_selector);
		backImg.setVisibility(View.VISIBLE);
		backImg.setOnClickListener(this);
		TextView topTextContent = (TextView) findViewById(R.id.topTextContentId);
		topTextContent.setText(R.string.createnewgroup);

		ed_groupname = (EditText) findViewById(R.id.ed_groupname);
		ed_groupsummary = (EditText) findViewById(R.id.ed_groupsummary);
		radPublic = (RadioButton) findViewById(R.id.radPublic);
		radPrivate = (RadioButton) findViewById(R.id.radPrivate);
		ll_save = (LinearLayout) findViewById(R.id.ll_save);
		ll_save.setOnClickListener(this);
		mRadioGroup = (RadioGroup) findViewById(R.id.radGroupJoinStyle);
		mRadioGroup.setOnCheckedChangeListener(mChangeRadio);

	}

	private void showProgress()
	{
		// Looks up the bar only once and reuses it on later calls.
		if (null == showBar)
		{
			showBar = (ProgressBar) findViewById(R.id.showprogressbarId);
		}
		showBar.setVisibility(View.VISIBLE);
	}

	private void stopShowProgressBar()
	{
		// Does nothing if showProgress never ran.
		if (null != showBar)
		{
			if (showBar.getVisibility() == View.VISIBLE)
			{
				showBar.setVisibility(View.GONE);
			}

		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.imgBtnFunction1Id:
			skipMainActiivity();
			break;
		case R.id.ll_save:
			pd = new ProgressDialog(this);
			pd.show();
			LayoutInflater layoutInflater = LayoutInflater.from(this);
			// The width comes from a dimension resource and the height wraps the inflated layout.
			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
					(int) getResources().getDimension(
							R.dimen.progressdialogwidth),
					WindowManager.LayoutParams.WRAP_CONTENT);
			View progressDialogLayout = layoutInflater.inflate(
					R.layout.progressdialog_def, null);
			TextView textView = (TextView) progressDialogLayout
					.findViewById(R.id.progressMessageTextId);
			textView.setText("正在提交...");
			// Puts the custom layout, with its "正在提交..." text, in place of the dialog's default
			// content.
			pd.setContentView(progressDialogLayout, layoutParams);
			pd.show();
			showProgress();
			// Every path through run, including the catch block, sends exactly one message to
			// handle. That one message is what hides the progress bar again.
			new Thread()
			{
				public void run()
				{
					Message message = new Message();
					try
					{
						String groupname = ed_groupname.getText().toString()
								.trim();
						String groupsummary = ed_groupsummary.getText()
								.toString().trim();

						// Checks the trimmed name. For example, "   " becomes "" and gives
						// CREATEISNULL, and an 11-character name gives CREATETOOLONG.
						if (TextUtils.isEmpty(groupname))
						{
							message.what = CREATEISNULL;
							handle.sendMessage(message);
						} else if (groupname.length() > 10)
						{
							message.what = CREATETOOLONG;
							handle.sendMessage(message);
						} else
						{
							String transmitUrl = UrlUtils.createNewGroupJson(
									groupname, groupsummary, isprivate, token);
							String resultStr = HttpUtil.SendRequest(
									getApplicationContext(), transmitUrl, path);
							if (null != resultStr)
							{
								// The reply must be JSON with a "code" key. A reply without it
								// throws, and the catch block reports it as CREATENET_FAIL.
								String code = new JSONObject(resultStr)
										.getString("code");
								if (code.equals("success"))
								{
									message.obj = resultStr;
									message.what = CREATESUCCEES;
									handle.sendMessage(message);
								} else if (code.equals("existName"))
								{
									message.what = CREATEEXIST;
									handle.sendMessage(message);
								} else
								{
									message.what = CREATEFAIL;
									handle.sendMessage(message);
								}
							} else
							{
								// A null reply is reported with the same code as an empty name.
								message.what = CREATEISNULL;
								handle.sendMessage(message);
							}
						}
					} catch (Exception e)
					{
						e.printStackTrace();
						// Any failure during the request or the parsing ends up here, so the user
						// sees the network-state toast.
						message.what = CREATENET_FAIL;
						handle.sendMessage(message);

					}
				}
			}.start();
			pd.dismiss();
			break;
		default:
			break;
		}
	}

	private void skipMainActiivity()
	{
		// Finishes every activity registered in the shared list and clears the list, then opens
		// MainActivity.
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
		intent.setClass(CreateGroupActivity.this, MainActivity.class);
		startActivity(intent);
	}

}
