package com.obbetix.tongshijian.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obbetix.tongshijian.adapter.FragmentsAdapter;
import com.obbetix.tongshijian.adapter.MsgAdapter;
import com.obbetix.tongshijian.adapter.ReplayMSGAdapter;
import com.obbetix.tongshijian.domian.MsgEntity;
import com.obbetix.tongshijian.domian.MyNotice;
import com.obbetix.tongshijian.domian.PersonalEntity;
import com.obbetix.tongshijian.domian.PersonalMyFragmentEntity;
import com.obbetix.tongshijian.domian.ReplayMSG;
import com.obbetix.tongshijian.interf.ParseCallBack;
import com.obbetix.tongshijian.util.CommonUtil;
import com.obbetix.tongshijian.util.HttpUtil;
import com.obbetix.tongshijian.util.JsonParserUtil;
import com.obbetix.tongshijian.util.StoutUtils;
import com.obbetix.tongshijian.util.ThreadPoolManager;
import com.obbetix.tongshijian.widget.PersonalInfoListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息主页
 */
public class MessageActivity extends Activity implements
		PersonalInfoListView.IXListViewListener,AdapterView.OnItemClickListener,View.OnClickListener {
	private ArrayList<PersonalMyFragmentEntity> fragmentslist;
	private ArrayList<MsgEntity> msgLists;
	private ArrayList<ReplayMSG> replayList;
	private ArrayList<MyNotice> myNoticeList;
	private MsgAdapter msgAdapter;
	private ReplayMSGAdapter replayAdapter;
	private String transaction="atMeFragment";
	private ImageButton messageAt; //@我
	private ImageButton messageMSG; //评论我的
	private ImageButton messagePrivateLetter; //私信
	private ImageButton messageSystemMsg; //系统消息
	private PersonalInfoListView infoListView;
	private ProgressBar dialogBar;
	private ThreadPoolManager manager;
	private FragmentsAdapter fragmentsAdapter;
	private Map<Integer,Spannable> strMaps;
	private String token;
	private int pageCount;
	private List mlist=new ArrayList<>();
	private Boolean isfrist=true;
	private Boolean isUp=false;
	private int tag=0;
	private boolean isOnload;
	
	private static final int AT=0;
	private static final int MSG=1;
	private static final int PRIVATELETTER=2;
	private static final int SYSTEMMSG=3;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The progress bar is looked up here, so this call has to come after setContentView.
		setContentView(R.layout.message_activity);
		showProgress();
		initWidget(); //ui初始化
	}
	
	/**
	 * 初始化控件
	 */
	private void initWidget() {
		pageCount=1;
		manager = ThreadPoolManager.getInstance();
		// Mode 0 is MODE_PRIVATE. With no stored token this is null, and the request JSON then
		// carries the text null.
		token = getSharedPreferences("userInfo", 0).getString("token", null);
		infoListView = (PersonalInfoListView) findViewById(R.id.defListViewId);
		// 为列表添加刷新事件
		infoListView.setXListViewListener(this);
		// Load-more stays off until a page of exactly 20 items arrives; refresh() decides that.
		infoListView.setPullLoadEnable(false);
		// 设置点击监听事件
		infoListView.setOnItemClickListener(this);
		infoListView.setSelector(R.drawable.listview_home);

		//初始化按钮
		messageAt=(ImageButton) findViewById(R.id.iv_messageAt);
		messageMSG=(ImageButton) findViewById(R.id.iv_messageMSG);
		messagePrivateLetter=(ImageButton) findViewById(R.id.iv_messagePrivateLetter);
		messageSystemMsg=(ImageButton) findViewById(R.id.iv_messageSystemMsg);
		this.strMaps=new HashMap<Integer,Spannable>();
		
		//按钮添加点击事件
		messageAt.setOnClickListener(this);
		messageMSG.setOnClickListener(this);
		messagePrivateLetter.setOnClickListener(this);
		messageSystemMsg.setOnClickListener(this);
		
		//用web请求加载ui
		requestMsg2Web(pageCount, "atMeFragment");
	}
	/**
	 * 请求网络
	 * 
	 * @param page
	 */
	private void requestMsg2Web(int page, final String transaction) {
		boolean isNetFlag = HttpUtil.checkReqestNetworkState(this);
		if(isNetFlag){ //如果网络可用
			// The HTTP call runs on a pool thread. Its results reach the UI only through handler
			// messages. The tab is read here, on the UI thread, so the reply goes to the tab that
			// asked for it.
			final int tab=tag;
			manager.addTask(new Runnable() {
				@Override
				public void run() {
					requestListMsgData(page, transaction, tab);
				}
			});
		}else{
			stopNotifySign();
			showToast(R.string.checknetstate); //显示友情提示语
		}
	}
	/**
	 * 请求列表数据
	 * 
	 * @param pageCount
	 *            int 页数
	 */
	@SuppressLint("HandlerLeak")
	private void requestListMsgData(int pageCount,String transaction,int tab) {
		try {
			String msgContent = getRequestMsgJsonContent(pageCount,transaction);
			// 发送请求
			String result = HttpUtil.SendRequest(this, msgContent, "Message.aspx");
			// 判断数据是可用
			if (result != null) {
				// Parsing happens on the worker thread and writes the list fields that the UI
				// thread reads once the AT message arrives.
				handlerResult(result, tab); //处理json数据
				// Message codes reuse the tab constants: AT (0) means data is ready and MSG (1)
				// means the request failed. They do not name a tab here; arg1 does.
				handler.sendMessage(handler.obtainMessage(AT, tab, 0));
				// 返回数据错误
			} else {
				handler.sendEmptyMessage(MSG);
			}
		} catch (IOException e) {
			// 发送请求失败
			handler.sendEmptyMessage(MSG);
			e.printStackTrace(); //打印错误栈
		} catch (Exception e) {
			e.printStackTrace(); //打印错误栈
		}
	}

	/**
	 * 解析json
	 * @param result
	 */
	private void handlerResult(String result, int tab) {
			// Dispatch goes by the tab that sent the request, even if another one is selected
			// by now.
			switch (tab) {
			case AT:
				handlerAt(result); //处理”@“消息
				break;
			case MSG:
				handlerMSG(result); // 处理"评论我的"
				break;
			case PRIVATELETTER:
				handlerPrivateletter(result); //处理"私信"
				break;
			case SYSTEMMSG:
				handlerNotice(result); //处理"系统消息"
				break;
			}
	}

	/**
	 * 处理"系统消息"
	 * @param result
	 */
	private void handlerNotice(String result) {
		try{
			JSONObject obj = new JSONObject(result);
			JSONArray array = new JSONArray(obj.getString("data"));
			//当列表数据为空时 不显示数据
			this.myNoticeList=new ArrayList<>();
			if (array.length() == 0) {
		}else{
			for (int i = 0; i < array.length(); i++) {
				JsonParserUtil.parseMyNotice(array.getString(i), new ParseCallBack<MyNotice>() {

					@Override
					public void parseJson(MyNotice t) {
					}
				});
			}
		}
	}catch(Exception e){
		}
	}

	/**
	 * 处理"评论我的"
	 * @param result
	 */
	private void handlerMSG(String result) {
	try{
		JSONObject obj = new JSONObject(result);
		JSONArray array = new JSONArray(obj.getString("data"));
		// A fresh list is built on every parse, so its size is one page's count.
		replayList=new ArrayList<>();
		//当列表数据为空时 不显示数据
		if (array.length() == 0) {
	}else{
		for (int i = 0; i < array.length(); i++) {
			JsonParserUtil.parseReplayMSG(array.getString(i), new ParseCallBack<ReplayMSG>() {

				@Override
				public void parseJson(ReplayMSG t) {
					if(isUp){
						replayList.clear();
						replayList.add(t);
						// Cleared once per refresh: the page's other items are added after the first.
						isUp=false;
					}else{
						replayList.add(t);
					}
				}
			});
		}
	}
}catch(Exception e){
	}
}

	/**
	 * 处理"私信"
	 * @param result
	 */
	private void handlerPrivateletter(String result) {
	try{
		msgLists=new ArrayList<>();  
		JsonParserUtil.parseMsgData(result,new ParseCallBack<ArrayList<MsgEntity>>(){
			
			@Override
			public void parseJson(ArrayList<MsgEntity> t) {
			      if(isUp){
			        msgLists.clear();
				msgLists.addAll(t);
				}else{
				    msgLists.addAll(t);
				}
			}
		});

	}catch(Exception e1){
		}
	}

	/**
	 * 解析"@"
	 * @param result
	 */
	private void handlerAt(String result) {
		try {
			// A fresh list is built on every parse. A null parse result leaves it empty rather
			// than null.
			fragmentslist=new ArrayList<PersonalMyFragmentEntity>();  
			JsonParserUtil.parseMyFragment(result, new ParseCallBack<PersonalEntity>() {

				@Override
				public void parseJson(PersonalEntity t) {
					if(t!=null){
					if(isUp){  //更新数据 清空历史数据
						fragmentslist.clear();
						fragmentslist.addAll(t.getEntitys());
					}else{ //累加数据
						fragmentslist.addAll(t.getEntitys()); //返回结果
					}
					}
				}
			});
		} catch (JSONException e) {
		}
	}

	/**
	 * 显示进度条
	 */
	private void showProgress() {
		dialogBar = (ProgressBar) findViewById(R.id.progressbarId);
		dialogBar.setVisibility(View.VISIBLE);
	}

	/**
	 * 获取请求的json数据
	 * 
	 * @param pageCount
	 *            页数
	 * @return 返回json字符串内容
	 */
	private String getRequestMsgJsonContent(int pageCount,String transaction) {
		// The body is built by string concatenation. For example, page 2 of "myReply" gives
		// pagesize "20" and pagenum "2". The fixed 20 must match the 20 checked in refresh().
		return "{\"source\":\"android\",\"transaction\":\""+transaction+"\",\"token\":\""
				+ token + "\",\"pagesize\":\"" + 20 + "\",\"pagenum\":\""
				+ pageCount + "\"}";
	}

	/**
	 * 列表点击监听
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		 switch (tag) {
		case AT:
			// mlist is indexed one below the list's position, so the item at position p is
			// mlist[p-1].
			PersonalMyFragmentEntity intentfragments=(PersonalMyFragmentEntity) mlist.get(position-1);
								Intent intent=new Intent();
								Bundle bundle=new Bundle();
								bundle.putParcelable("fragments",intentfragments);
								intent.putExtras(bundle);
								intent.setClass(getApplicationContext(),ContentTextActivity.class);
								startActivity(intent);
			break;
		case MSG:
			initPop(((ReplayMSG)mlist.get(position-1)).getUserID());
			break;
		case PRIVATELETTER:
			// This branch passes the raw position to the parent adapter instead of indexing mlist.
			skipMsgDetail(parent, position);
			break;
		}
	}

	/**
	 * 跳转到私信详情界面
	 * 
	 * @param parent
	 *            列表
	 * @param position
	 *            点击的位置
	 */
	private void skipMsgDetail(AdapterView<?> parent, int position) {
		final MsgEntity entity = (MsgEntity) ((Adapter) parent
				.getAdapter()).getItem(position); //获取点击的的列表item
		if (entity != null) {
			String useId = entity.getUserId();//根据ID查用户详情
			String useName = entity.getUserName();
			Intent skipIntent = new Intent();
			skipIntent.setClass(this, MsgDetialActivity.class);
			skipIntent.putExtra("useid", useId);
			skipIntent.putExtra("useName", useName);
			skipIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(skipIntent);
		} else {
			showToast(R.string.errorparam); // 显示友情提示语
		}
	}
	
	/**
	 * 刷新分页
	 */
	@Override
	public void onRefresh() {
		//重置页数并清空已加载的数据
		infoListView.setPullLoadEnable(false);
		// Refresh always restarts from page 1. isUp makes the parse callbacks replace data instead
		// of appending it.
		pageCount = 1;
		isOnload = false;
		isUp=true;
		// mlist is cleared before the request, so the result rebuilds it from scratch.
		mlist.clear();
		//请求web
		requestMsg2Web(pageCount,transaction);
	}

	/**
	 * 加载分页
	 */
	@Override
	public void onLoadMore() {
		// The page number is raised before the request is sent, so the request asks for the next
		// page.
		pageCount++;  //页数加一
		// isOnload routes the result through refreshload(), which scrolls to the end.
		isOnload=true;
		isUp=false;
		//请求web
		requestMsg2Web(pageCount,transaction);
	}

	/**
	 * 加载数据
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 执行UI线程中的handler
			refreshHand(msg);
		}
	};

	/**
	 * 执行UI线程
	 * @param msg
	 */
	protected void refreshHand(Message msg) {
		switch (msg.what) {
		case AT:
			stopProgressBar(); //停止进度条
			// A page for a tab the user has left stays in that tab's list and is not shown here.
			if(msg.arg1==tag){
				listviewMsg(); // listview更新
			}
			break;
		case MSG:
			stopProgressBar();
			showToast(R.string.webdataerror); // Toast提示错误信息
			break;
		case PRIVATELETTER:
			stopProgressBar();
			showToast(R.string.webdataerror); // Toast提示错误信息
			break;
		default:
			break;
		}
	}

	/**
	 * listview更新
	 */
	private void listviewMsg() {
		switch (tag) {
		case AT:
			fragmentsAdapter=new FragmentsAdapter(this, infoListView ,null,handler,this);
			infoListView.setAdapter(fragmentsAdapter);
			refresh(fragmentslist);
			break;
		case MSG:
			replayAdapter=new ReplayMSGAdapter(this, infoListView, handler, strMaps);
			infoListView.setAdapter(replayAdapter);
			refresh(replayList);
			break;
		case PRIVATELETTER:
			msgAdapter = new MsgAdapter(this, handler,manager,strMaps);
			infoListView.setAdapter(msgAdapter);
			refresh(msgLists);
			break;
		default:
			break;
		}
		
	}
	/**
	 * 刷新分页，更新界面
	 */
		private void refresh(List list) {
			// A null list means the tab was never parsed. The user only sees the error toast.
			if(list==null){
				showToast(R.string.webdataerror);
			}else{
				// 刷新界面，通知停止刷新
				stopNotifySign();
				int size = list.size(); //获取数量
				// A page with fewer than 20 items is the last one, so load-more is turned off.
				// Exactly 20 means more may follow.
				if (size < 20) { //数量小于20
					infoListView.setPullLoadEnable(false); //将分页信号设为false
					refreshAdapter(list);
				} else if (size == 20) { //数量等于20
					infoListView.setPullLoadEnable(true); //将分页信号设为true
					refreshAdapter(list);
				}
			}
		}

	/**
	 * 更新适配器
	 * 
	 * @param loadMsgLists
	 *            要加载的数据集合
	 */
	private void refreshAdapter(List loadMsgLists) {
			// The page is appended to mlist, which may be the same object as a tab's cached list
			// (see onClick).
			mlist.addAll(loadMsgLists);
			if (isOnload) { //分页情况刷新界面
				stopNotifySign();  //停止更新数据
				refreshload();  //更新数据
			}else{
			onLoad2Data(); //非分页情况
				load();
			}
	}

	/**
	 * 非分页情况更新adapter
	 */
	private void load() {
		switch (tag) {
		case AT:
			fragmentsAdapter.setFragments(mlist);
			fragmentsAdapter.notifyDataSetChanged();
			break;
		case MSG:
			replayAdapter.setReplayMsg(mlist);
			replayAdapter.notifyDataSetChanged();
			break;
		case PRIVATELETTER:
			// This cast requires mlist to stay an ArrayList. Every value assigned to it in this
			// class is one.
			msgAdapter.setMsgList((ArrayList<MsgEntity>) mlist);
			msgAdapter.notifyDataSetChanged();
			break;
		}
	}

	/**
	 * 分页更新
	 */
	private void refreshload() {
		switch (tag) {
		case AT:
			fragmentsAdapter.setFragments(mlist);
			// Selecting the old count before notifying moves the list to the end of the grown
			// data.
			infoListView.setSelection(fragmentsAdapter.getCount());
			fragmentsAdapter.notifyDataSetChanged();
			break;
		case MSG:
			replayAdapter.setReplayMsg(mlist);
			infoListView.setSelection(replayAdapter.getCount());
			replayAdapter.notifyDataSetChanged();
			break;
		case PRIVATELETTER:
			msgAdapter.setMsgList((ArrayList<MsgEntity>) mlist);
			infoListView.setSelection(msgAdapter.getCount());
			msgAdapter.notifyDataSetChanged();
			break;
		}
	}

	/**
	 * 关闭进度条
	 */
	private void stopProgressBar() {
		// Hides only when the bar is visible, so repeated calls are harmless.
		if (dialogBar != null && dialogBar.getVisibility() == View.VISIBLE) {
			dialogBar.setVisibility(View.GONE);
		}
	}

	/**
	 * 显示Toast
	 * 
	 * @param resId
	 *            显示的文字id
	 */
	private void showToast(int resId) {
		StoutUtils.showToast(this, resId);
	}
	
	/**
	 * 刷新加载
	 */
	private void onLoad2Data() {
		stopNotifySign(); //停止更新数据
		CommonUtil.setRefrshDate(infoListView); //显示最新刷新的时间
	}
	
	/**
	 * 停止更新数据
	 */
	private void stopNotifySign() {
		// Ends both the pull-to-refresh and load-more states on the list.
		if (infoListView != null) {
			infoListView.stopRefresh();
			infoListView.stopLoadMore();
		}
	}

	@Override
	public void onClick(View v) {
		// A fresh list means the new tab starts empty, and a tab's cached list that mlist aliases
		// is left as it is.
		mlist=new ArrayList<>();
		isOnload=false;
		pageCount=1;
		// Resource 0 removes the highlight from every tab before the chosen one is marked.
		messageAt.setBackgroundResource(0);
		messageMSG.setBackgroundResource(0);
		messagePrivateLetter.setBackgroundResource(0);
		messageSystemMsg.setBackgroundResource(0);
		infoListView.setPullLoadEnable(false);
		switch (v.getId()) {
		case R.id.iv_messageAt: //@我的
			tag=AT;
			transaction="atMeFragment";
			messageAt.setBackgroundResource(R.drawable.msgbarbg2x);
			// A non-null list means this tab has loaded before. It is shown again without a
			// request.
			if(fragmentslist!=null){
				fragmentsAdapter.setFragments(fragmentslist);
				infoListView.setAdapter(fragmentsAdapter);
				infoListView.setPullLoadEnable(true);
				fragmentsAdapter.notifyDataSetChanged();
				// From here on mlist is the same object as fragmentslist, so appends and clears
				// affect both.
				mlist=fragmentslist;
			}else{
				showProgress();
				// Only page 1 is requested; pageCount was set back to 1 above.
				requestMsg2Web(1, transaction);
			}
			break;
		case R.id.iv_messageMSG://评论我的
			tag=MSG;
			transaction="myReply";
			messageMSG.setBackgroundResource(R.drawable.msgbarbg2x);
			if(replayList!=null){
				replayAdapter.setReplayMsg(replayList);
				infoListView.setAdapter(replayAdapter);
				infoListView.setPullLoadEnable(true);
				replayAdapter.notifyDataSetChanged();
				mlist=replayList;
			}else{
				showProgress();
				requestMsg2Web(1, transaction);
			}
			break;
		case R.id.iv_messagePrivateLetter: //私信
			tag=PRIVATELETTER;
			transaction="selfMessage";
			messagePrivateLetter.setBackgroundResource(R.drawable.msgbarbg2x);
			if(msgLists!=null){
				msgAdapter.setMsgList(msgLists);
				infoListView.setAdapter(msgAdapter);
				infoListView.setPullLoadEnable(true);
				msgAdapter.notifyDataSetChanged();
				mlist=msgLists;
			}else{
				showProgress();
				requestMsg2Web(1, transaction);
			}
			break;
		case R.id.iv_messageSystemMsg:
			tag=SYSTEMMSG;
			transaction="myNotice";
			messageSystemMsg.setBackgroundResource(R.drawable.msgbarbg2x);
			// System messages have no cache and are requested on every tap.
			requestMsg2Web(1, transaction);
			break;
		default:
			break;
		}
		
	}

	
	/**
	 * 此处传递id
	 * 显示popu
	 */
	private void initPop(final String userId) {
			View inflate = View.inflate(getApplicationContext(), R.layout.moremenu, null); 
			//显示详细信息
			TextView showDeatil= (TextView) inflate.findViewById(R.id.popu_tv_turn);
			showDeatil.setText("查看对方资料");
			TextView cancel = (TextView) inflate.findViewById(R.id.popu_tv_quit);
			
	        LinearLayout page=(LinearLayout) findViewById(R.id.page);  
			// A popup that is not focusable, anchored to the bottom of the page layout. It is
			// closed only through its own two buttons here.
			final PopupWindow mPopupWindow = new PopupWindow(inflate, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, false);
	     // 全透明背景
	        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			mPopupWindow.setAnimationStyle(R.style.popu);
			mPopupWindow.showAtLocation(page,Gravity.BOTTOM, 0, 0 );
			//当查看对方详细信息时 跳转
			showDeatil.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent=new Intent(MessageActivity.this,PersonalCenterActivity.class);
					intent.putExtra("useId", userId);
					startActivity(intent);
					mPopupWindow.dismiss();
				}
			});
			//取消
			  cancel.setOnClickListener(new View.OnClickListener() { 
				    public void onClick(View v) { 
				   mPopupWindow.dismiss();  
				  } 
			  });
		}
}
