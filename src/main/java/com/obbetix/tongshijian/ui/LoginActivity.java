package com.obbetix.tongshijian.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbetix.tongshijian.config.GlobleData;
import com.obbetix.tongshijian.db.UsersDB;
import com.obbetix.tongshijian.db.dao.UsersDao;
import com.obbetix.tongshijian.domian.Token;
import com.obbetix.tongshijian.util.HttpUtil;
import com.obbetix.tongshijian.util.StoutUtils;
import com.obbetix.tongshijian.util.UrlUtils;

import org.json.JSONObject;

/**
 * 往服务器提交登录请求， 并加入网络判断.
 */
public class LoginActivity extends Activity implements View.OnClickListener
{
	private Token requestToken;
	private EditText ed_username;
	private EditText ed_password;
	private LinearLayout tv_login;
	private ImageView back_image;
	private String email;
	private UsersDB helper;
	ProgressDialog pd;

	private SharedPreferences sharedPreferences;
	public static String path = "User.aspx"; // 服务器URL 地址

	public static final int SUCCEES = 1; // 登录成功
	public static final int FAIL = 2; // 用户名密码错误
	public static final int NET_FAIL = 3; // 网络异常
	public static final int ISNULL = 4; // 用户名密码为空

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		GlobleData.getInstance().addActivity(this);

		sharedPreferences = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		requestToken = Token.getToken();
		String token = sharedPreferences.getString("token", null);

		helper = new UsersDB(this);

		if (token == null)
		{
			setContentView(R.layout.login);
			initView(); // 初始化控件, 并设置监听
			String email = getIntent().getStringExtra("email");
			if (email != null)
			{
				ed_username.setText(email);
				ed_username.clearFocus();
				ed_password.requestFocus();
			}
		} else
		{
			requestToken.setRequestToken(token);

			Intent intent = new Intent();
			intent.setClass(this, MainActivity.class);
			startActivity(intent);
			finish();
		}
	}

	private void initView()
	{
		tv_login = (LinearLayout) findViewById(R.id.tv_login);
		tv_login.setClickable(false);
		tv_login.setOnClickListener(this);
		tv_login.setBackgroundResource(R.drawable.loginbackbule2);

		back_image = (ImageView) findViewById(R.id.back_image);
		ed_username = (EditText) findViewById(R.id.ed_username);
		ed_password = (EditText) findViewById(R.id.ed_password);
		back_image.setOnClickListener(this);

		ed_password.addTextChangedListener(watcher);
		ed_username.addTextChangedListener(watcher);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.tv_login:
			if (!ed_username.getText().toString().trim().equals("")
					&& !ed_password.getText().toString().trim().equals("")) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(ed_username.getWindowToken(), 0);
				pd = new ProgressDialog(this);
				pd.show();
				// 自定义进度条
				LayoutInflater layoutInflater = LayoutInflater.from(this);
				ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams((int) getResources().getDimension(
						R.dimen.progressdialogwidth), ViewGroup.LayoutParams.WRAP_CONTENT);
				View contentView = layoutInflater.inflate(R.layout.progressdialog_def, null);
				((TextView) contentView.findViewById(R.id.progressMessageTextId)).setText("正在登录...");
				pd.setContentView(contentView, layoutParams);
				pd.show();
				if (HttpUtil.checkReqestNetworkState(this))
				{
					login();
				} else
				{
					pd.dismiss();
					StoutUtils.showToast(getApplicationContext(), R.string.checknetstate);
				}
			}else {
				tv_login.setClickable(false);
				tv_login.setBackgroundResource(R.drawable.loginbackbule2);
			}
			break;
		case R.id.back_image:
			Intent intent = new Intent();
			intent.setClass(this, LoginConfigActivty.class);
			startActivity(intent);
			finish();
			break;

		default:
			break;
		}
	}

	// 提交请求到服务器, 判断返回状态码, 然后传送数据到不同的界面
	private void login()
	{
		new Thread()
		{
			@Override
			public void run()
			{
				Message message = new Message(); // 创建Message 对象

				try
				{
					email = ed_username.getText().toString().trim();
					String password = ed_password.getText().toString().trim();
					if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password))
					{
						String data = UrlUtils.getLonginJson(email, password); // 拼接参数JSON
																				// 格式字符串
						String json = HttpUtil.SendRequest(LoginActivity.this, data, path); // 发送请求, 返回服务器的数据: 状态码，token
																							// 等
						if (json != null)
						{
							JSONObject jsonObject = new JSONObject(json);
							String code = jsonObject.getString("code");
							if (code.equals("success"))
							{
								String token = jsonObject.getString("token");
								String UserID = jsonObject.getString("UserID");
								String userName = jsonObject.getString("UserName");
								String EnterpriseName = jsonObject.getString("EnterpriseName");

								requestToken.setRequestToken(token); // 保存服务器返回的token 到内存中
								SharedPreferences.Editor ed = sharedPreferences.edit(); // 保存服务器返回的token 到本地
								ed.putString("token", token);
								ed.putString("UserID", UserID);
								ed.putString("UserName", userName);
								ed.commit();

								message.obj = EnterpriseName; // 保存Handler 传送的信息String 对象
								message.what = SUCCEES;
								handle.sendMessage(message); // 通过handler 发送给主线程,处理消息
							} else
							{
								message.what = FAIL;
								handle.sendMessage(message);
							}
						} else
						{

							message.what = FAIL;
							handle.sendMessage(message);
						}
					} else
					{
						message.what = ISNULL;
						handle.sendMessage(message);
					}
				} catch (Exception e)
				{
					e.printStackTrace();
					message.what = NET_FAIL;
					handle.sendMessage(message);
				}
			}
		}.start();
	}

	private void saveUser(String EnterpriseName)
	{
		UsersDao dao = new UsersDao(this);
		Boolean flag = dao.find(email);
		if (!flag)
		{
			dao.add(email, EnterpriseName);
		}

	}

	// Handler 通过消息队列处理消息
	private Handler handle = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			pd.dismiss();
			switch (msg.what)
			{
			case SUCCEES:
				String EnterpriseName = (String) msg.obj; // 获取Message 中存储的信息String
															// 对象
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), MainActivity.class);
				startActivity(intent);
				saveUser(EnterpriseName);
				finish();
				break;
			case FAIL:
				StoutUtils.showToast(getApplicationContext(), R.string.userPassError);
				break;
			case NET_FAIL:
				StoutUtils.showToast(getApplicationContext(), R.string.checknetstate);
				break;
			case ISNULL:
				StoutUtils.showToast(getApplicationContext(), R.string.userPasswordNoNull);
				break;
			}
		}
	};

	TextWatcher watcher = new TextWatcher()
	{

		@Override
		public void afterTextChanged(Editable s)
		{

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
			tv_login.setClickable(false);
			tv_login.setBackgroundResource(R.drawable.loginbackbule2);
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			if (s.toString().trim().length() >= 1 && !ed_username.getText().toString().trim().equals("")
					&& !ed_password.getText().toString().trim().equals(""))
			{
				tv_login.setClickable(true);
				tv_login.setBackgroundResource(R.drawable.login_selector);
			}

		}
	};
}
