/*
 * Hosts four group pages as embedded activities inside one screen. onCreate wires the four tab
 * buttons into a list and finds the container layout, then shows the joined-groups page. Each tab
 * click updates button state through UIUtils, clears the container and starts the target activity
 * through the local activity manager under a fixed id. The page's decor view is then added to fill
 * the container. The TAG extra tells each page which tab opened it. Key events other than back go
 * to the current embedded page, and back must be pressed twice within two seconds to exit the
 * process.
 */
package com.obbetix.tongshijian.ui;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.obbetix.tongshijian.config.GlobleData;
import com.obbetix.tongshijian.util.StoutUtils;
import com.obbetix.tongshijian.util.UIUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 管理组
 */
public class GroupActivity extends ActivityGroup implements OnClickListener {
	private LinearLayout myGroupBtn;
	private LinearLayout myCreateBtn;
	private LinearLayout allGroupBtn;
	private LinearLayout createGroupBtn;
	/**
	 * Listener returned by UIUtils.initButtonState, passed back on every tab change.
	 */
	private ViewTreeObserver.OnPreDrawListener mOnPreDrawListener;
	/**
	 * The four tab buttons in a fixed order; handed to UIUtils.buttonStateChange together with the
	 * selected one.
	 */
	private List<View> mViewList;
	/**
	 * Container that receives each tab's page view after removeAllViews.
	 */
	private LinearLayout layout;
	/**
	 * Extra key carrying one of the four page codes below.
	 */
	private static String TAG = "activity";
	private static int MYADDGROUP = 1; // 我加入的群组
	private static int MYCREATEGROUP = 2; // 我创建的群组
	private static int ALLGROUP = 3; // 全部群组
	private static int CREATEGROUP = 4; // 创建群组

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GlobleData.getInstance().addActivity(this);
		setContentView(R.layout.group);
		initWidgetControl();
		// The first page is shown without calling buttonStateChange; the starting button state
		// comes from initButtonState on myGroupBtn.
		towardMyAddGroupPage();
	}

	/**
	 * Must run before any toward method, since those use layout, mViewList and mOnPreDrawListener.
	 */
	private void initWidgetControl() {
		myGroupBtn = (LinearLayout) findViewById(R.id.joined_group);
		myGroupBtn.setOnClickListener(this);
		myCreateBtn = (LinearLayout) findViewById(R.id.mycreate_group);
		myCreateBtn.setOnClickListener(this);
		allGroupBtn = (LinearLayout) findViewById(R.id.all_group);
		allGroupBtn.setOnClickListener(this);
		createGroupBtn = (LinearLayout) findViewById(R.id.create_new_group);
		createGroupBtn.setOnClickListener(this);
		mViewList = new ArrayList<View>();
		mViewList.add(myGroupBtn);
		mViewList.add(myCreateBtn);
		mViewList.add(allGroupBtn);
		mViewList.add(createGroupBtn);
		layout = (LinearLayout) findViewById(R.id.totalGroupLayoutId);
		mOnPreDrawListener = UIUtils.initButtonState(myGroupBtn);
	}

	@Override
	public void onClick(View v) {
		// Compares identity with the stored buttons, so only these four views lead to a page.
		if (v == myGroupBtn) {
			towardMyAddGroupDuplicate();
		} else if (v == myCreateBtn) {
			towardMyCreateGroupPage();
		} else if (v == allGroupBtn) {
			towardAllGroupPage();
		} else if (v == createGroupBtn) {
			towardCreatePage();
		}
	}

	/**
	 * Startup variant: it skips buttonStateChange and removeAllViews, and it adds the view with
	 * default layout params instead of FILL_PARENT.
	 */
	private void towardMyAddGroupPage() {
		Intent intent = new Intent(GroupActivity.this, MyAddGroupActivity.class);
		intent.putExtra(TAG, MYADDGROUP);
		// Reusing the id "MyAddGroupActivity" with FLAG_ACTIVITY_SINGLE_TOP lets
		// LocalActivityManager keep the running page of that class rather than create a new one.
		layout.addView(getLocalActivityManager().startActivity(
				"MyAddGroupActivity",
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)).getDecorView());
	}

	/**
	 * Tab-click version of towardMyAddGroupPage: it marks the button, clears the container and
	 * adds the same page filling the layout.
	 */
	private void towardMyAddGroupDuplicate() {
		UIUtils.buttonStateChange(mViewList, myGroupBtn, mOnPreDrawListener);
		layout.removeAllViews();
		Intent intent = new Intent(GroupActivity.this, MyAddGroupActivity.class);
		intent.putExtra(TAG, MYADDGROUP);
		layout.addView(getLocalActivityManager().startActivity(
				"MyAddGroupActivity",
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)).getDecorView(),
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT));
	}

	private void towardMyCreateGroupPage() {
		UIUtils.buttonStateChange(mViewList, myCreateBtn, mOnPreDrawListener);
		layout.removeAllViews();
		Intent intent = new Intent(GroupActivity.this,
				MyCreatedGroupActivity.class);
		intent.putExtra(TAG, MYCREATEGROUP);
		layout.addView(getLocalActivityManager().startActivity(
				"MyCreatedGroupActivity",
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)).getDecorView(),
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT));
	}

	private void towardAllGroupPage() {
		UIUtils.buttonStateChange(mViewList, allGroupBtn, mOnPreDrawListener);
		layout.removeAllViews();
		Intent intent = new Intent(GroupActivity.this, AllGroupActivity.class);
		intent.putExtra(TAG, ALLGROUP);
		layout.addView(getLocalActivityManager().startActivity(
				"AllGroupActivity",
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)).getDecorView(),
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT));
	}

	private void towardCreatePage() {
		UIUtils.buttonStateChange(mViewList, createGroupBtn, mOnPreDrawListener);
		layout.removeAllViews();
		Intent intent = new Intent(GroupActivity.this,
				CreateGroupActivity.class);
		intent.putExtra(TAG, CREATEGROUP);
		layout.addView(getLocalActivityManager().startActivity(
				"CreateGroupActivity",
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)).getDecorView(),
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT));
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back goes through super to this screen's own onKeyDown; the embedded pages have none.
		// Every other key event goes straight to the embedded page, and none are handled when no
		// page is running.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			return super.dispatchKeyEvent(event);
		}
		return getCurrentActivity() != null ? getCurrentActivity()
				.dispatchKeyEvent(event) : false;
	}

	/**
	 * Time of the last back press that showed the hint; starting at 0 makes the first press always
	 * show it.
	 */
	private long exitTime = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Example: a press at t=10000 shows the hint and stores 10000; a second press at 11500
			// gives 1500, which is not over 2000, so System.exit(0) ends the whole process.
			if (System.currentTimeMillis() - exitTime > 2000) {
				StoutUtils.showToast(GroupActivity.this, R.string.clickagain);
				exitTime = System.currentTimeMillis();
			} else {
				System.exit(0);
			}
			// Back is consumed in both branches.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
