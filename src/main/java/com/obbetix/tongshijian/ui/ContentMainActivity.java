/*
 * Hosts four pages on one screen as an activity group. Each bottom image button starts a child
 * activity through the local activity manager and places that window's decor view inside the
 * totalGroupLayoutId container. onCreate registers the group in the global activity list, wires
 * the buttons, collects them in mViewList so UIUtils can switch their selected state, and shows
 * the HomeActivity page. Each switch clears the container before the new child view is added, and
 * key events are passed on to the current child activity.
 */
package com.obbetix.tongshijian.ui;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.obbetix.tongshijian.config.GlobleData;
import com.obbetix.tongshijian.util.StoutUtils;
import com.obbetix.tongshijian.util.UIUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 *         功能描述：主界面，通过底部按钮切换各个群组页面
 */
public class ContentMainActivity extends ActivityGroup implements View.OnClickListener {

    private ImageButton myGroupBtn;
    private ImageButton myCreateBtn;
    private ImageButton allGroupBtn;
    private ImageButton createGroupBtn;
    /**
     * Page codes from 1 to 4, one per child page, put into each child's intent under the key held
     * in TAG.
     */
    private static int MYADDGROUP = 1;
    private static int MYCREATEGROUP = 2;
    private static int ALLGROUP = 3;
    private static int CREATEGROUP = 4;
    private static String TAG = "activity";
    private LinearLayout layout;
    private List<View> mViewList;
    /**
     * Returned by UIUtils.initButtonState for the first button and passed to every later
     * buttonStateChange call.
     */
    private ViewTreeObserver.OnPreDrawListener mOnPreDrawListener;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobleData.getInstance().addActivity(this);
        setContentView(R.layout.main);
        initWidgetControl();
        // Opens HomeActivity as the starting page. Unlike the button handlers, this path does not
        // call buttonStateChange.
        towardMyAddGroupPage();
    }

    private void initWidgetControl() {
        myGroupBtn = (ImageButton) findViewById(R.id.myAddGroup);
        myGroupBtn.setOnClickListener(this);

        myCreateBtn = (ImageButton) findViewById(R.id.myCreateGroup);
        myCreateBtn.setOnClickListener(this);

        allGroupBtn = (ImageButton) findViewById(R.id.allGroup);
        allGroupBtn.setOnClickListener(this);

        createGroupBtn = (ImageButton) findViewById(R.id.createNewGroup);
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
    public void onClick(final View v) {
        // Buttons are matched by identity. The first button goes through
        // towardAllMyGroupDuplicate, which clears the container, not through the start-up method.
        if (v == myGroupBtn) {
            towardAllMyGroupDuplicate();
        } else if (v == myCreateBtn) {
            towardMyCreateGroupPage();
        } else if (v == allGroupBtn) {
            towardAllGroupPage();
        } else if (v == createGroupBtn) {
            towardCreatePage();
        }
    }

    // 我加入的群首次进入，跳转我加入的群
    private void towardMyAddGroupPage() {
        Intent i = new Intent(this, HomeActivity.class);
        i.putExtra(TAG, MYADDGROUP);
        // Every page is started under the same id "" in the local activity manager. This first
        // page uses CLEAR_TOP, while the other pages use SINGLE_TOP, and it is added with default
        // layout params instead of fill-parent.
        layout.addView(getLocalActivityManager().startActivity("", i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView());
    }

    // 我加入的群再次进入
    private void towardAllMyGroupDuplicate() {
        UIUtils.buttonStateChange(mViewList, myGroupBtn, mOnPreDrawListener);
        // Clearing first keeps exactly one page view in the container at a time.
        layout.removeAllViews();
        Intent i = new Intent(this, HomeActivity.class);
        i.putExtra(TAG, MYADDGROUP);
        layout
                .addView(getLocalActivityManager().startActivity("", i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView(), new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
    }

    // 跳转我创建的群
    private void towardMyCreateGroupPage() {
        UIUtils.buttonStateChange(mViewList, myCreateBtn, mOnPreDrawListener);
        layout.removeAllViews();
        Intent i = new Intent(this, MyCreatedGroupActivity.class);
        i.putExtra(TAG, MYCREATEGROUP);
        layout.addView(
                getLocalActivityManager().startActivity("", i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)).getDecorView(),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
    }

    // 跳转全部好一群
    private void towardAllGroupPage() {
        UIUtils.buttonStateChange(mViewList, allGroupBtn, mOnPreDrawListener);
        layout.removeAllViews();
        Intent i = new Intent(this, AllGroupActivity.class);
        i.putExtra(TAG, ALLGROUP);
        layout.addView(
                getLocalActivityManager().startActivity("", i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)).getDecorView(),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
    }

    // 跳转创建新群
    private void towardCreatePage() {
        UIUtils.buttonStateChange(mViewList, createGroupBtn, mOnPreDrawListener);
        layout.removeAllViews();

        Intent i = new Intent(this, AppCenterActivity.class);
        i.putExtra(TAG, CREATEGROUP);
        layout.addView(
                getLocalActivityManager().startActivity("", i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)).getDecorView(),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
    }

    // ///////////////////////////////////////////
    // 以下用于点击返回执行activity里面定义的dispatchKeyEvent
    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // Key events go to the current child activity instead of this group's own dispatch. With
        // no child, the event is reported as unhandled.
        if (getCurrentActivity() != null) {
            return getCurrentActivity().dispatchKeyEvent(event);
        }
        return false;
    }

    private long exitTime = 0;// 点击退出标识

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back presses more than 2000 ms apart only show a toast and record the time; two presses
        // within 2000 ms end the process with System.exit(0).
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if ((System.currentTimeMillis() - exitTime) > 2000) {// System.currentTimeMillis()无论何时调用，肯定大于2000
                StoutUtils.showToast(this, R.string.clickagain);
                exitTime = System.currentTimeMillis();
            } else {
                System.exit(0);
            }
            return true;// 不需要系统处理

        }
        return super.onKeyDown(keyCode, event);// 需要系统处理事件
    }

}
