package com.obbetix.tongshijian.ui;

import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obbetix.tongshijian.config.GlobleData;
import com.obbetix.tongshijian.db.DataHelper;
import com.obbetix.tongshijian.domian.MsgCountEntity;
import com.obbetix.tongshijian.interf.ParseCallBack;
import com.obbetix.tongshijian.util.HttpUtil;
import com.obbetix.tongshijian.util.JsonParserUtil;
import com.obbetix.tongshijian.util.StoutUtils;
import com.obbetix.tongshijian.util.ThreadPoolManager;
import com.obbetix.tongshijian.util.UIUtils;
import com.obbetix.tongshijian.util.UrlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 底部状态导航主界面
 * 
 */
public class MainActivity extends ActivityGroup implements View.OnClickListener {
	/** 文本框，显示第一个图标上应显示的未读消息的条数 **/
	private TextView numTextView;
	/** 第一个图标 **/
	private ImageButton countBtn;
	/** 主页 **/
	private ImageButton homeBtn;
	/** 消息中心 **/
	private RelativeLayout msgBtn;
	/** 社区通讯录 **/
	private ImageButton CommuBtn;
	/** 应用中心 **/
	private ImageButton AppBtn;
	/** 设置 **/
	private ImageButton setBtn;
	/** 存储五个按钮的集合 **/
	private List<View> mViewList;
	/** 底部状态标签栏的LinearLayout **/
	private LinearLayout layout;
	/** 记录未读信息的总条数 **/
	private String totalNum;
	private MsgCountEntity entity;
	private String token;
	private ThreadPoolManager manager;
	private ViewTreeObserver.OnPreDrawListener mOnPreDrawListener;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		GlobleData.getInstance().addActivity(this);

		setContentView(R.layout.main);

		initWidgetControl();
		// 到达主页
		TowardHomePage();
	}

	/** 控件的初始化以及事件监听 **/
	private void initWidgetControl() {
		manager=ThreadPoolManager.getInstance();
		token=getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("token", null);
		requestWeb2Data(token);
		// 消息提醒信息栏,即图标上的数字
		numTextView = (TextView) findViewById(R.id.numberId);
		GlobleData.COUNTTEXTVIEW = numTextView;
		// 主页
		homeBtn = (ImageButton) findViewById(R.id.homeBtnId);
		homeBtn.setOnClickListener(this);
		// 消息中心
		msgBtn = (RelativeLayout) findViewById(R.id.msgBtnId);
		msgBtn.setOnClickListener(this);
		// 圆形图标按钮,放在的是消息中心的数字
		countBtn = (ImageButton) findViewById(R.id.img2Id);
		GlobleData.COUNTBUTTON = countBtn;
		countBtn.setOnClickListener(this);
		// 社区通讯录
		CommuBtn = (ImageButton) findViewById(R.id.communBtnId);
		CommuBtn.setOnClickListener(this);
		// 应用中心
		AppBtn = (ImageButton) findViewById(R.id.appBtnId);
		AppBtn.setOnClickListener(this);
		// 设置中心
		setBtn = (ImageButton) findViewById(R.id.setBtnId);
		setBtn.setOnClickListener(this);
		mViewList = new ArrayList<View>();
		mViewList.add(homeBtn);
		mViewList.add(msgBtn);
		mViewList.add(CommuBtn);
		mViewList.add(AppBtn);
		mViewList.add(setBtn);
		// 用来显示Activity的LinearLayout布局
		layout = (LinearLayout) findViewById(R.id.totalGroupLayoutId);
		mOnPreDrawListener = UIUtils.initButtonState(homeBtn);
	}
	Handler handler=new Handler() {
		public void handleMessage(Message msg) {
			
			refreshHand(msg);
		};
	};
	private void requestWeb2Data(final String token) {
		boolean isNetFlag = HttpUtil.checkReqestNetworkState(MainActivity.this);
		if (isNetFlag) {
			manager.addTask(new Runnable() {
				
				@Override
				public void run() {
					
					requestWeb(token);
				}
			});
		}
		
	}
	private void requestWeb(String token) {		
		String requestJson = UrlUtils.getMsgCountJson(token);
		try {
			String jsonContent = HttpUtil.SendRequest(MainActivity.this, requestJson, "Notifications.aspx");
			JsonParserUtil.parseMsgCount(jsonContent, new ParseCallBack<MsgCountEntity>() {
				
				@Override
				public void parseJson(MsgCountEntity t) {
					Message msg=Message.obtain();
					msg.obj=t;
					msg.what=0;
					handler.sendMessage(msg);
					
				}

				
			});
		} catch (IOException e) {
			
			e.printStackTrace();
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.homeBtnId:
			TowardHomePageDuplicate();
			break;
		case R.id.msgBtnId:
			TowardMsgPage();
			break;
			// 数字
		case R.id.img2Id:
			if (totalNum != null && countBtn.getVisibility() == View.VISIBLE) {
				TowardMsgPage();
			}
			break;
		case R.id.communBtnId:
			TowardCommunPage();
			break;
		case R.id.appBtnId:
			TowardAppPage();
			break;
		case R.id.setBtnId:
			TowardSetPage();
			break;

		default:
			break;
		}
	}

	/** 到达主页 **/
	private void TowardHomePage() {
		/** 穿过LocalActivityManager启动Activity **/
		Intent intent = new Intent(this, HomeActivity.class);
		layout.addView(getLocalActivityManager().startActivity("HomeActivity", intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)).getDecorView());
	}

	/** 到达主页(重复点击主页时) **/
	private void TowardHomePageDuplicate() {
		/** 执行按钮背景变换 **/
		UIUtils.buttonStateChange(mViewList, homeBtn, mOnPreDrawListener);
		/** 将layout上所有addView信息清除 **/
		layout.removeAllViews();
		/** 穿过LocalActivityManager启动Activity **/
		Intent intent = new Intent(this, HomeActivity.class);
		layout.addView(getLocalActivityManager().startActivity("HomeActivity", intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)).getDecorView(), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
	}

	/** 到达消息中心 **/
	private void TowardMsgPage() {
		/** 执行按钮背景变换 **/
		UIUtils.buttonStateChange(mViewList, msgBtn, mOnPreDrawListener);
		/** 将layout上所有addView信息清除 **/
		layout.removeAllViews();
		/** 穿过LocalActivityManager启动Activity **/
		Intent intent = new Intent(this, MessageActivity2.class);
		intent.putExtra("countEntity", entity);
		intent.putExtra("totalNum", totalNum);
		layout.addView(getLocalActivityManager().startActivity("MessageActivity2", intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)).getDecorView(),
				new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** 到达社区通讯录 **/
	private void TowardCommunPage() {
		/** 执行按钮背景变换 **/
		UIUtils.buttonStateChange(mViewList, CommuBtn, mOnPreDrawListener);
		/** 将layout上所有addView信息清除 **/
		layout.removeAllViews();
		/** 穿过LocalActivityManager启动Activity **/
		Intent intent = new Intent(this, AllContactsActivity.class);
		layout.addView(getLocalActivityManager().startActivity("AllContactsActivity", intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)).getDecorView(),
				new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** 到达应用中心 **/
	private void TowardAppPage() {
		/** 执行按钮背景变换 **/
		UIUtils.buttonStateChange(mViewList, AppBtn, mOnPreDrawListener);
		/** 将layout上所有addView信息清除 **/
		layout.removeAllViews();
		/** 穿过LocalActivityManager启动Activity **/
		Intent intent = new Intent(this, AppCenterActivity.class);
		layout.addView(getLocalActivityManager().startActivity("AppCenterActivity", intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)).getDecorView(), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
	}

	/** 到达设置中心 **/
	private void TowardSetPage() {
		/** 执行按钮背景变换 **/
		UIUtils.buttonStateChange(mViewList, setBtn, mOnPreDrawListener);
		/** 将layout上所有addView信息清除 **/
		layout.removeAllViews();
		/** 穿过LocalActivityManager启动Activity **/
		Intent intent = new Intent(this, SetActivity.class);
		layout.addView(getLocalActivityManager().startActivity("SetActivity", intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)).getDecorView(), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return getCurrentActivity() != null ? getCurrentActivity().dispatchKeyEvent(event) : false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		DataHelper dataHelper = DataHelper.getInstance(this);
		dataHelper.close();
	}
	/**
	 * 接收发送返回的数据
	 * @param msg 返回的参数
	 */
	private void refreshHand(Message msg) {
		
		switch (msg.what) {
		case 0:
			entity=(MsgCountEntity) msg.obj;
			if(entity!=null){
				totalNum=entity.getTotalNum();
				// 为空或非数字直接返回
				if (totalNum == null || "".equals(totalNum) || !StoutUtils.isNumber(totalNum)) {
					countBtn.setVisibility(View.GONE);
					numTextView.setVisibility(View.GONE);
					return;
				}
				if (Integer.parseInt(totalNum) > 0) {

					countBtn.setVisibility(View.VISIBLE);
					numTextView.setVisibility(View.VISIBLE);
					int num=Integer.parseInt(totalNum);
					if(num>0){
						if(num<99){
							numTextView.setText(totalNum);
						}else
						{
							numTextView.setText("n");
						}
					}
					
				} else
				{
					countBtn.setVisibility(View.GONE);
					numTextView.setVisibility(View.GONE);
				}
			}
			break;

		default:
			break;
		}
		
	}

}
