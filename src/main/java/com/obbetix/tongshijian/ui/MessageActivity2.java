package com.obbetix.tongshijian.ui;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.obbetix.tongshijian.config.GlobleData;
import com.obbetix.tongshijian.domian.MsgCountEntity;
import com.obbetix.tongshijian.util.StoutUtils;

import java.util.ArrayList;
import java.util.List;

public class MessageActivity2 extends TabActivity implements TabHost.OnTabChangeListener,View.OnClickListener {
	private TabHost tabHost;
	private TabHost.TabSpec tab1;
	private TabHost.TabSpec tab2;
	private TabHost.TabSpec tab3;
	private TabHost.TabSpec tab4;
	private ImageView icon;
	private List<ImageButton> buttons;
	private List<TextView> textViews;
	private int countTotal;
	private int tabIndex;
	private String atFragmetNum;
	private String msgNum;
	private String replyNum;
	private String totalNum;
	private List<Integer> nums;
	private int remainingTotal;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GlobleData.getInstance().addActivity(this); //保存Activity
		setContentView(R.layout.message_activity2);
		// nums, buttons and textViews are filled by getOptView in tab order, so index i matches
		// tab i in onTabChanged.
		nums=new ArrayList<Integer>();
		//获取数据
		Intent intent = getIntent();
		if (intent != null) { //根据发过来的消息设置alert
			MsgCountEntity countEntity = intent.getParcelableExtra("countEntity");
			totalNum = intent.getStringExtra("totalNum");
			// If the total is missing or not numeric, countTotal stays 0.
			if(StoutUtils.isNumber(totalNum)){
				countTotal=Integer.parseInt(totalNum); //转换成Integer	
			}
			if (countEntity!=null) {
			atFragmetNum=countEntity.getAtFragmentNum();
			msgNum=countEntity.getMessageNum();
			replyNum=countEntity.getReplyNum();
		}
	}
		
		buttons=new ArrayList<ImageButton>();
		textViews=new ArrayList<TextView>();
		tabHost=this.getTabHost();  //初始化主框架
		tabHost.setOnTabChangedListener(this);
		//"@"
		tab1 = tabHost.newTabSpec("at");
		int res=R.drawable.at;
		tabIndex=0;
		// tabIndex must equal the tab's position. It becomes the badge's tag, which onClick passes
		// to setCurrentTab.
		tab1.setIndicator(getOptView(res,0,"transparent",tabIndex));
		Intent first = new Intent(this, AtActivity.class);
		tab1.setContent(first);
		//评论
		tab2 = tabHost.newTabSpec("msg");
		res=R.drawable.msgcomment;
		tabIndex=1;
		tab2.setIndicator(getOptView(res,0,"transparent",tabIndex));
		Intent second = new Intent(this, ReplayActivity.class);
		tab2.setContent(second);
		//私信
		tab3=tabHost.newTabSpec("private");
		res=R.drawable.privateletter;
		tabIndex=2;
		tab3.setIndicator(getOptView(res,0,"transparent",tabIndex));
		Intent third = new Intent(this, MsgActivity.class);
		tab3.setContent(third);
		//系统消息
		tab4=tabHost.newTabSpec("system");
		res=R.drawable.systemmsg;
		tabIndex=3;
		tab4.setIndicator(getOptView(res,0,"transparent",tabIndex));
		Intent four = new Intent(this,SystemActivity.class);
		tab4.setContent(four);
		
		// Tabs must be added in the same order as the getOptView calls above, or the badge lists
		// no longer line up with tabs.
		tabHost.addTab(tab1);
		tabHost.addTab(tab2);
		tabHost.addTab(tab3);
		tabHost.addTab(tab4);
	}
	@SuppressWarnings("deprecation")
	public View getOptView(int res,int backres,final String type,int tabIndex) {
		View view = View.inflate(this, R.layout.message_activity2item, null);
		icon = (ImageView) view.findViewById(R.id.iv_message);
		icon.setImageResource(res);
		((TextView) view.findViewById(R.id.tv_message)).setText(getResources().getStringArray(R.array.msgtabs)[tabIndex]);
		ImageButton countImg=(ImageButton) view.findViewById(R.id.img2Id);
		// The badge's tag holds the tab index, so tapping the badge selects that tab.
		countImg.setTag(tabIndex);
		countImg.setOnClickListener(this);
		TextView countText=(TextView) view.findViewById(R.id.number1Id);
		buttons.add(countImg);
		textViews.add(countText);
		//给提示框中的消息数量根据状态赋值
		int num=0;
		switch (tabIndex) {
		case 0:
			if(atFragmetNum !=null){
				if(StoutUtils.isNumber(atFragmetNum) &&((!"".equals(atFragmetNum))&&0<Integer.parseInt(atFragmetNum))){
					countImg.setVisibility(View.VISIBLE);
					countText.setVisibility(View.VISIBLE);
					num=Integer.parseInt(atFragmetNum);
					this.nums.add(num);
					// Counts up to 98 are shown as digits; 99 or more shows "n". For example,
					// "120" becomes "n".
					if(num<99){
					countText.setText(atFragmetNum);
					}else{
						countText.setText("n");
					}
					if(GlobleData.COUNTBUTTON!=null&&GlobleData.COUNTTEXTVIEW!=null){
						if(totalNum!=null&&!"".equals(totalNum)&&StoutUtils.isNumber(totalNum)){
							int countTotal=Integer.parseInt(totalNum);
						// res is reused for the remaining count. For example, a total of 10
						// with 3 at-messages shows 7 on the shared badge. A result of 0 or less
						// hides it.
						res=countTotal-num;
						if(res>0){
							GlobleData.COUNTTEXTVIEW.setText(res+"");
						}else{
							GlobleData.COUNTBUTTON.setVisibility(View.GONE);
							GlobleData.COUNTTEXTVIEW.setVisibility(View.GONE);
						}
					}
				}
				}else{
					this.nums.add(0);
				}
			}else{
				this.nums.add(0);
			}
			break;
		case 1:
			if(replyNum!=null){
				if(StoutUtils.isNumber(replyNum) &&((!"".equals(replyNum))&&0<Integer.parseInt(replyNum))){
					countImg.setVisibility(View.VISIBLE);
					countText.setVisibility(View.VISIBLE);
					int num1=Integer.parseInt(replyNum);
					this.nums.add(num1);
					if(num1<99){
					countText.setText(replyNum);
					}else{
						countText.setText("n");
					}
				}else{
					this.nums.add(0);
				}
			}else{
				this.nums.add(0);
			}
			break;
		case 2:
			if(msgNum!=null){
				if(StoutUtils.isNumber(msgNum) &&((!"".equals(msgNum))&&0<Integer.parseInt(msgNum))){
					countImg.setVisibility(View.VISIBLE);
					countText.setVisibility(View.VISIBLE);
					int num2=Integer.parseInt(msgNum);
					this.nums.add(num2);
					if(num2<99){
					countText.setText(msgNum);
					}else{
						countText.setText("n");
					}
				}else{
					this.nums.add(0);
				}
			}else{
				this.nums.add(0);
			}
			break;
		case 3:
			this.nums.add(0);
			break;
		}
		
		// This is a reference comparison, so it matches only when the caller passes the
		// "transparent" literal. With backres 0 the background is fully transparent.
		if(type=="transparent"){
			icon.setBackgroundColor(backres);
		}
		else {
		icon.setBackgroundResource(backres); 
		}
		return view;
	}
	@Override
	public void onTabChanged(String tabId) {
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			View tabView = tabHost.getTabWidget().getChildAt(i);
			if (tabHost.getCurrentTab() ==i) {
				buttons.get(i).setVisibility(View.GONE);
				textViews.get(i).setVisibility(View.GONE);
				tabView.setBackgroundDrawable(getResources().getDrawable(R.drawable.msgbarbg2x));
				if(GlobleData.COUNTBUTTON!=null&&GlobleData.COUNTTEXTVIEW!=null){
					// The selected tab's count is taken off the running total once and the result
					// is stored. For example, 10 minus 3 leaves 7 on the shared badge.
					remainingTotal=this.countTotal-this.nums.get(i);
					countTotal=remainingTotal;
					nums.set(i, 0);
					if(remainingTotal>0){
						GlobleData.COUNTTEXTVIEW.setText(remainingTotal+"");
					}else{
						GlobleData.COUNTBUTTON.setVisibility(View.GONE);
						GlobleData.COUNTTEXTVIEW.setVisibility(View.GONE);
					}
				}
			} else {
				tabView.setBackgroundColor(Color.TRANSPARENT);
			}
		}
		
	}
	
	@Override
	public void onClick(View view) {
		// Only badges register this listener, and each one carries an Integer tab index as its
		// tag.
		if(view!=null){
			tabHost.setCurrentTab((Integer) view.getTag());
		}
	}
}
