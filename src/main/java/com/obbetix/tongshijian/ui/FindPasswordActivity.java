/*
 * Lets the user ask for a password reset by entering an email address. A tap on send checks that
 * the trimmed address is not empty and that the network is up, shows a progress dialog, and posts
 * the request JSON from UrlUtils to user.aspx on a new thread. That thread maps the reply's "code"
 * field to one of three message codes and sends it to handler. Handler runs on the main thread,
 * dismisses the dialog and shows the matching toast. Back opens the login screen and finishes this
 * one.
 */
package com.obbetix.tongshijian.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obbetix.tongshijian.config.GlobleData;
import com.obbetix.tongshijian.util.HttpUtil;
import com.obbetix.tongshijian.util.StoutUtils;
import com.obbetix.tongshijian.util.UrlUtils;

import org.json.JSONObject;

public class FindPasswordActivity extends Activity implements
		OnClickListener {

	/**
	 * Message codes that the request thread sends to handler; handleMessage switches on them.
	 */
	public static final int SUCCEES = 1;
	public static final int ERROR = 2;
	public static final int INVALIDEMAIL = 3;
	/**
	 * Server page that HttpUtil.SendRequest posts the reset request to.
	 */
	public static String path="user.aspx";
	private EditText user_email;
	private TextView user_send;
	private ImageButton back;
	/**
	 * Built only in the send branch of onClick, before the thread starts, so it exists whenever
	 * handleMessage dismisses it.
	 */
	ProgressDialog pd;
	/**
	 * Created in a field initializer with no Looper argument, so it is bound to the main thread
	 * and its dismiss and toasts run there.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			pd.dismiss();
			switch (msg.what) {
			case SUCCEES:
				StoutUtils.showToast(getApplicationContext(), R.string.resetedPassword);
				break;
			case ERROR:
				StoutUtils.showToast(getApplicationContext(), R.string.resetedPasswordFailure);
				break;
			case INVALIDEMAIL:
				StoutUtils.showToast(getApplicationContext(), R.string.unUserfulEmail);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registers this screen in the shared activity list held by GlobleData.
		GlobleData.getInstance().addActivity(this);
		setContentView(R.layout.findpassword);
		user_email = (EditText) findViewById(R.id.ed_useremail);
		user_send = (TextView) findViewById(R.id.tv_send);
		back = (ImageButton) findViewById(R.id.back);
		user_send.setOnClickListener(this);
		back.setOnClickListener(this);
	}

	/**
	 * 用户提交绑定的邮箱，申请重置密码
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			Intent intent = new Intent(FindPasswordActivity.this,
					LoginConfigActivty.class);
			startActivity(intent);
			finish();
			break;
		case R.id.tv_send:
			String email = user_email.getText().toString().trim();
			// An empty or whitespace-only address does nothing and shows no toast.
			if (!email.equals("")) {
				boolean isNetFlag = HttpUtil.checkReqestNetworkState(this);
				if(isNetFlag){
					// Final so the anonymous Thread below can read it.
					final String data = UrlUtils.getPasswordJson(email);
					pd = new ProgressDialog(this);
					pd.show();
					LayoutInflater inflater = LayoutInflater.from(this);
					
					// Gives the dialog a fixed width from resources and lets its height wrap the
					// content.
					ViewGroup.LayoutParams params = new ViewGroup.LayoutParams((int)getResources().getDimension(R.dimen.progressdialogwidth),ViewGroup.LayoutParams.WRAP_CONTENT);
					View contentView = inflater.inflate(R.layout.progressdialog_def, null);  
					TextView textMessage =  (TextView)contentView.findViewById(R.id.progressMessageTextId);
					textMessage.setText("正在执行...");
					pd.setContentView(contentView, params);
					pd.show();
					
					// The network call runs off the main thread, and its result reaches the UI
					// only through handler.
					new Thread() {
						public void run() {
							try {
								String res = HttpUtil.SendRequest(
										FindPasswordActivity.this, data,path);
								// A null response, or an exception such as a missing "code" field,
								// is reported as ERROR.
								if (res != null) {
									JSONObject json = new JSONObject(res);
									String code = json.getString("code");
									Message msg=null;
									// "success" maps to SUCCEES and "invalidEmail" to
									// INVALIDEMAIL; any other code maps to ERROR.
									if (code.equals("success")) {
										msg=new Message();
										msg.obj=res;
										msg.what=SUCCEES;
										handler.sendMessage(msg);
									} else if (code.equals("invalidEmail")) {
										msg=new Message();
									    msg.what=INVALIDEMAIL;
										handler.sendMessage(msg);
									} else {
										msg=new Message();
										msg.what=ERROR;
										handler.sendMessage(msg);
									}
								} else {
									handler.sendEmptyMessage(ERROR);
								}

							} catch (Exception e) {
								e.printStackTrace();
								handler.sendEmptyMessage(ERROR);
							}

						};
					}.start();

				}else{
					// When offline, no request is made and no dialog is shown.
					StoutUtils.showToast(getApplicationContext(), R.string.checknetstate);
				}
			}
			break;
		}
	}
}
