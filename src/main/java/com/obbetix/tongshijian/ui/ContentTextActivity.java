/*
 * Shows one post with its author, text, optional forwarded post, and picture or document, with the
 * post's comments listed below it. From this screen the user can comment, forward, favorite or
 * delete the post, and reply to or delete comments. loadViewLayout reads the post from the intent,
 * findViewById builds the list header and footer and calls init to fill the header, and
 * processLogic asks the server for comments, whose callback fills the shared reply list and
 * refreshes ContentAdapter. Server requests go through getDataFromServer with a DataCallback, and
 * document downloads run on a worker thread that reports back through handler. Flags and activity
 * lists in GlobleData and Constant are shared with other screens to close stacks and show one-time
 * toasts.
 */
package com.obbetix.tongshijian.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obbetix.tongshijian.config.GlobleData;
import com.obbetix.tongshijian.db.DataHelper;
import com.obbetix.tongshijian.db.dao.ContentDao;
import com.obbetix.tongshijian.domian.AllUserEntity;
import com.obbetix.tongshijian.domian.FragmentReply;
import com.obbetix.tongshijian.domian.FragmentReplys;
import com.obbetix.tongshijian.domian.PersonalMyFragmentEntity;
import com.obbetix.tongshijian.domian.PictureEntity;
import com.obbetix.tongshijian.interf.ParseCallBack;
import com.obbetix.tongshijian.util.Constant;
import com.obbetix.tongshijian.util.DealStringUtil;
import com.obbetix.tongshijian.util.EmotionUtil;
import com.obbetix.tongshijian.util.FileUtils;
import com.obbetix.tongshijian.util.HttpUtil;
import com.obbetix.tongshijian.util.ImageDownloader;
import com.obbetix.tongshijian.util.ImageUtil;
import com.obbetix.tongshijian.util.JsonParserUtil;
import com.obbetix.tongshijian.util.StoutUtils;
import com.obbetix.tongshijian.util.UrlUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Also the ListView's item click listener. The list has one header view at position 0, so a list
 * position p maps to reply index p - 1.
 */
public class ContentTextActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	private ImageButton backBtn;
	private ImageButton homeBtn;

	private TextView mtext;
	private LinearLayout lin;

	private ImageView userPic;
	private TextView userNameTv;
	private TextView contextTv;
	private TextView timeTv;
	private TextView fromTv;
	private TextView transTv;
	private TextView commentTv;

	private LinearLayout subContentLn;
	private TextView subContent;
	private ImageView subContentPic;
	/** 评论图标 */
	private ImageView commentLn;
	/** 转发图标 */
	private ImageView forwardLn;
	/** 收藏图标 */
	private LinearLayout favoriteLn;
	/** 更多 */
	private ImageView moreLn;
	private LinearLayout lindocument;
	private ImageView documentPic;
	private TextView documentName;

	private ContentAdapter mContentAdapter;
	private ListView mlistListView;

	private TextView title;

	private ImageView contentPic;

	private ImageView isfavoriteIv;
	/**
	 * Author id of the shown post, taken in init and sent under the key "useId" when the header is
	 * tapped.
	 */
	private String userId;
	/**
	 * Id of the shown post, set in init and sent with the comment, forward, favorite and delete
	 * requests.
	 */
	private String fragmentID;
	/** 评论列表数据 */
	private List<FragmentReply> reply;
	/**
	 * Favorite toggle state: 0 when the post counts as favorited, 1 when not. favoriteContent
	 * turns it into the flag it sends, and favoriteCallBack flips it on success.
	 */
	private int tag;
	/**
	 * Holds the post's IsFavorite string after init, then the "Y" or "N" flag last sent by
	 * favoriteContent.
	 */
	private String favorite;
	/**
	 * Set to 1 by favoriteCallBack on a null result, a non-success code or unparsable JSON;
	 * favoriteContent reads it to pick a failure toast.
	 */
	private int callbackTag;
	/**
	 * desc : 菜单
	 */
	LayoutInflater layoutInflater;
	/**
	 * Login token from the "userInfo" preferences, read in processLogic. While it is null no
	 * comments are requested and favoriteContent does nothing.
	 */
	private String token;
	/**
	 * Popup built last by initPop, showDialog or showDialogReplay; every dismiss call acts on
	 * whichever of them ran most recently.
	 */
	private PopupWindow window;
	/**
	 * ListView position of the comment last tapped, header counted. The row click stores index + 1
	 * and onItemClick stores the list position, and deleteCallBack removes reply index position -
	 * 1; tapping the first comment stores 1 and removes index 0.
	 */
	private int position;
	/**
	 * Progress dialog for document loading and comment or post deletion; handler and the delete
	 * callbacks dismiss it.
	 */
	private ProgressDialog pd;
	private DataHelper dataHelper;
	/**
	 * Folder below external storage used for cached avatars and for documents saved by savefile.
	 */
	private String path;
	private LinearLayout head;
	private List<String> emotions;
	private int type;
	/** 微薄内容实体 */
	private PersonalMyFragmentEntity fragments;
	/** 图片 缓存 */
	private ImageDownloader imageDownloader = new ImageDownloader(this);

	/**
	 * Folder below external storage for cached content pictures, each file named by the MD5 of its
	 * URL.
	 */
	private String contentpath;

	private String userName;
	private LinearLayout foot;
	/**
	 * Users mentioned with "@" in the comment response. callBack appends their names to
	 * allUserNames, and both go to DealStringUtil so mentions in texts can be matched.
	 */
	private ArrayList<AllUserEntity> atusers;
	ArrayList<String> allUserNames = new ArrayList<String>();

	/**
	 * Binds one comment per row. The activity passes in the list, mention data and handler through
	 * the setters after each change. getCount treats a null list as empty, since the activity
	 * creates the adapter while reply is still null.
	 */
	public class ContentAdapter extends BaseAdapter {
		private List<FragmentReply> replay;
		private ArrayList<AllUserEntity> atusers;
		private Context context;
		private String path;
		private DataHelper dataHelper;
		ArrayList<String> allUserNames;
		Handler handler;
		private List<String> emotions;
		private ImageDownloader imageDownloader;

		/**
		 * Reads the temp folder path, loads the emotion keys from "expression_value_table" through
		 * DataHelper, and keeps its own ImageDownloader.
		 */
		public ContentAdapter(Context context, List<FragmentReply> replay) {
			this.replay = replay;
			this.context = context;
			path = context.getResources().getString(R.string.temp);

			dataHelper = DataHelper.getInstance(context);
			emotions = dataHelper.queryEmotionKey("expression_value_table");
			imageDownloader = new ImageDownloader(context);
		}

		public List<FragmentReply> getReplay() {
			return replay;
		}

		public void setReplay(List<FragmentReply> replay) {
			this.replay = replay;
		}

		public ArrayList<AllUserEntity> getAtusers() {
			return atusers;
		}

		public void setAtusers(ArrayList<AllUserEntity> atusers) {
			this.atusers = atusers;
		}

		public ArrayList<String> getAllUserNames() {
			return allUserNames;
		}

		public void setAllUserNames(ArrayList<String> allUserNames) {
			this.allUserNames = allUserNames;
		}

		public Handler getHandler() {
			return handler;
		}

		public void setHandler(Handler handler) {
			this.handler = handler;
		}

		@Override
		public int getCount() {
			return replay == null ? 0 : replay.size();
		}

		@Override
		public Object getItem(int position) {
			return replay.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int index, View convertView, ViewGroup parent) {
			// Rows are recycled: a reused convertView carries its ViewHolder as tag, so
			// findViewById only runs when a new row is inflated.
			ViewHolder viewHolder = null;
			if (convertView != null) {
				viewHolder = (ViewHolder) convertView.getTag();
			} else {
				convertView = View.inflate(context, R.layout.content_textitem, null);
				viewHolder = new ViewHolder();
				viewHolder.userPic = (ImageView) convertView.findViewById(R.id.iv_userContentPictrue);
				viewHolder.userName = (TextView) convertView.findViewById(R.id.usernameContent);
				viewHolder.time = (TextView) convertView.findViewById(R.id.timeContent);
				viewHolder.content = (TextView) convertView.findViewById(R.id.content);
				viewHolder.homelin = (LinearLayout) convertView.findViewById(R.id.homelin);
				convertView.setTag(viewHolder);
			}

			viewHolder.userName.setText(replay.get(index).getUserName());
			viewHolder.time.setText(replay.get(index).getTime());
			// The text padded with two spaces is used both for the mention spans and for the
			// emotion pass below.
			String text = replay.get(index).getContent() + "  ";
			DealStringUtil dealStringUtil = new DealStringUtil(context, allUserNames, atusers, PersonalCenterActivity.class, text, viewHolder.content);
			SpannableStringBuilder style = dealStringUtil.dealWeiboString(false);
			// The text view takes its pressed state from the row, so the row selector also shows
			// while the text is pressed.
			viewHolder.content.setDuplicateParentStateEnabled(true);
			final ViewHolder holder = viewHolder;
			viewHolder.content.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Constant.isCanOnclicked is a shared guard: it is cleared here and set back
					// by showDialog or showDialogReplay, so taps that come before a popup opens
					// are ignored.
					if (Constant.isCanOnclicked) {
						Constant.isCanOnclicked = false;
						holder.homelin.setBackgroundResource(R.drawable.answer_item_selector);
						String rid = replay.get(index).getReplyID();

						SharedPreferences sharedPreferences = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
						String userId = sharedPreferences.getString("UserID", null);
						String replyUserId = replay.get(index).getUserID();
						// 加上列表头后的位置
						position = index + 1;
						// A comment whose author id is set and differs from the logged-in UserID
						// gets the reply-or-cancel popup; own comments, and those with a null
						// author id, get reply-or-delete.
						if (replyUserId != null && !replay.get(index).getUserID().equals(userId)) {
							showDialogReplay(rid);
						} else {
							showDialog(rid);
						}
					}
				}
			});

			// The row index is stored as tag and also passed as the index to setText2Emotion.
			viewHolder.content.setTag(index);
			EmotionUtil emotionUtil = new EmotionUtil(emotions, dataHelper, context, false);
			emotionUtil.setText2Emotion(style, handler, text, index, viewHolder.content);

			// 用户头像
			viewHolder.userPic.setTag(index);
			// The avatar is read from the cache file named by the MD5 of its URL under path, and
			// is downloaded only when no card is ready or the file is missing. With a null URL a
			// recycled row keeps its previous image.
			String url = replay.get(index).getHeadPhoto();
			if (url != null) {
				String imagePath = Environment.getExternalStorageDirectory() + path + StoutUtils.getMD5(url);
				if (ImageUtil.sdcardIsAlready()) {
					Bitmap bitmap = ImageUtil.getImageFromLocal(imagePath);
					if (bitmap != null) {
						// The cached bitmap is passed through GetRoundedCornerBitmap with 6 before
						// display.
						viewHolder.userPic.setImageBitmap(ImageUtil.GetRoundedCornerBitmap(bitmap, 6));
					} else {
						imageDownloader.download(url, viewHolder.userPic, "true");
					}

				} else {
					imageDownloader.download(url, viewHolder.userPic, "true");
				}
			}
			return convertView;
		}

		class ViewHolder {
			public ImageView userPic;
			public TextView userName;
			public TextView time;
			public TextView content;
			public LinearLayout homelin;
		}
	}

	/** 点击 事件 处理 **/
	@Override
	protected void onClickEvent(View view) {
		// Dispatch by the id of the clicked view; setListener registers these views.
		switch (view.getId()) {
		case R.id.bn_back:// 返回
			// Finishes every activity in GlobleData.ACTIVITYSETS, this one included since
			// loadViewLayout added it. onKeyDown does the same for the hardware back key.
			for (Activity activity : GlobleData.ACTIVITYSETS) {
				activity.finish();
			}
			break;
		case R.id.bn_home:// 回到 首页
			skipMainActiivity();
			break;
		case R.id.replay_comment:// 评论
			Intent replay = new Intent(ContentTextActivity.this, ReportContentActivity.class);
			// REPLAY is the code passed for a comment on the post. Unlike forwarding, this screen
			// finishes after the start.
			replay.putExtra(Constant.CONTENT, Constant.REPLAY);
			replay.putExtra("fragmentID", fragmentID);
			Bundle bundle = new Bundle();
			bundle.putParcelable("fragments", fragments);
			replay.putExtras(bundle);
			startActivity(replay);
			finish();
			break;
		case R.id.replay_forwarding:// 转发
			Intent forward = new Intent(ContentTextActivity.this, ReportContentActivity.class);
			// FORWARD is the code passed for forwarding. This activity stays open, and
			// onResume/onRestart toast when the forward has succeeded.
			forward.putExtra(Constant.CONTENT, Constant.FORWARD);
			forward.putExtra("fragmentID", fragmentID);
			forward.putExtra("userName", userName);
			startActivity(forward);
			break;
		case R.id.replay_favorite:// 收藏
			favoriteContent();
			break;
		case R.id.replay_more:// 更多
			initPop();
			break;
		case R.id.ln_head:// 进入用户个人面板
			// The post author's id goes to PersonalCenterActivity under the key "useId".
			Intent intent = new Intent(ContentTextActivity.this, PersonalCenterActivity.class);
			intent.putExtra("useId", userId);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/** 当前方法说明：回到 主页面**/
	private void skipMainActiivity() {
		// Finishes every non-null activity in multyActivitys, this one among them, empties the
		// list, and then opens MainActivity.
		List<Activity> multyActivitys = GlobleData.multyActivitys;
		for (Activity activity : multyActivitys) {
			if (activity != null) {
				activity.finish();
			}
		}
		multyActivitys.clear();
		Intent intent = new Intent();
		intent.setClass(ContentTextActivity.this, MainActivity.class);
		startActivity(intent);
	}

	/**
	 * 当前方法说明：实现菜单栏 的按钮
	 **/
	private void initPop() {
		layoutInflater = LayoutInflater.from(this);

		// The "more" menu. It also leaves layoutInflater and window set, and showDeletePostDialog
		// relies on both.
		View menuView = layoutInflater.inflate(R.layout.deletedialog, null);
		TextView elsetxt = (TextView) menuView.findViewById(R.id.dialogTextTitleId);
		elsetxt.setText(R.string.selectOperator);

		TextView okView = (TextView) menuView.findViewById(R.id.okId);
		okView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDeletePostDialog();
			}
		});
		TextView cancleView = (TextView) menuView.findViewById(R.id.cancelId);
		cancleView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				window.dismiss();
			}
		});

		Resources res = getResources();
		int dialogHeith = 0;
		SharedPreferences sharedPreferences = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		String userId = sharedPreferences.getString("UserID", null);
		// Only when the post's author id equals the logged-in UserID is the delete entry (okView)
		// shown, with the taller page_window_height. Other users see only cancel, with
		// page_window_height1.
		String authorId = fragments.getUserID();
		if (authorId != null && authorId.equals(userId)) {
			cancleView.setVisibility(View.VISIBLE);
			okView.setVisibility(View.VISIBLE);
			dialogHeith = res.getDimensionPixelSize(R.dimen.page_window_height);
		} else {
			okView.setVisibility(View.GONE);
			cancleView.setVisibility(View.VISIBLE);
			dialogHeith = res.getDimensionPixelSize(R.dimen.page_window_height1);
		}
		// The popup spans the full display width, and the display height is passed as its
		// position.
		Display display = getWindowManager().getDefaultDisplay();

		int width = display.getWidth();
		int dialogPos = display.getHeight();
		View view = layoutInflater.inflate(R.layout.content_text, null);

		window = StoutUtils.makePopupWindow(this, true, view, menuView, width, dialogHeith, dialogPos);

	}

	private void favoriteContent() {
		// With tag 0 (favorited) the flag "N" is sent, with tag 1 the flag "Y". Any other tag
		// keeps the previous value of favorite.
		if (token != null) {
			switch (tag) {
			case 0:
				favorite = "N";
				break;
			case 1:
				favorite = "Y";
				break;
			default:
				break;
			}
			String data = UrlUtils.getFavoriteJson(fragmentID, token, favorite);
			getDataFromServer(data, favoriteCallBack, "Fragment.aspx");

			// The toast depends on callbackTag together with the flag sent: "N" with tag 0 means
			// removing the favorite failed, and "Y" with tag 1 means adding it failed.
			if (callbackTag == 1 && favorite.equals("N") && tag == 0) {
				StoutUtils.showToast(context, R.string.cancelRestoreFailure);
			} else if (callbackTag == 1 && favorite.equals("Y") && tag == 1) {
				StoutUtils.showToast(context, R.string.restorFailure);
			}

		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Adds this activity to ACTIVITYSETS again before looking at the result.
		GlobleData.ACTIVITYSETS.add(this);
		// Only RESULT_OK is handled. A "replay" extra holds the JSON of a new comment, and when it
		// is missing only the footer is changed.
		if (resultCode == RESULT_OK) {
			Bundle extras = data.getExtras();
			String obj = extras.getString("replay");
			// Without a new comment the footer is removed either way; when the list is empty,
			// mtext is also given the no-comment text.
			if (obj == null) {
				if (reply.size() > 0) {
					foot.setVisibility(View.GONE);
					mlistListView.removeFooterView(foot);
				} else {
					foot.setVisibility(View.GONE);
					mlistListView.removeFooterView(foot);
					mtext.setText("还没有人来评论，快来抢沙发！");
					mlistListView.setFooterDividersEnabled(true);
				}
			} else {
				try {
					JsonParserUtil.parseReply(obj, new ParseCallBack<FragmentReply>() {

						@Override
						public void parseJson(FragmentReply t) {
							// A parsed comment is kept only if it has a fragment or reply id, and
							// it is inserted at index 0 so it shows first under the header.
							if (t.getFragmentID() != null || t.getReplyID() != null) {
								reply.add(0, t);
								mContentAdapter.setReplay(reply);
								mContentAdapter.setAtusers(atusers);
								mContentAdapter.setAllUserNames(allUserNames);
								mContentAdapter.setHandler(handler);
								mContentAdapter.notifyDataSetChanged();
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();

				}
			}
		}
	}

	@Override
	protected void findViewById() {
		backBtn = (ImageButton) findViewById(R.id.bn_back);
		homeBtn = (ImageButton) findViewById(R.id.bn_home);
		// The post card is a header view of the list, so it scrolls with the comments and takes
		// list position 0.
		View view = View.inflate(this, R.layout.content_text_header, null);
		userPic = (ImageView) view.findViewById(R.id.iv_userPictrue);
		userNameTv = (TextView) view.findViewById(R.id.tv_username);
		contextTv = (TextView) view.findViewById(R.id.tv_context);
		contentPic = (ImageView) view.findViewById(R.id.contentPic);
		timeTv = (TextView) view.findViewById(R.id.time);
		fromTv = (TextView) view.findViewById(R.id.from);
		transTv = (TextView) view.findViewById(R.id.trans);
		commentTv = (TextView) view.findViewById(R.id.comment);
		head = (LinearLayout) view.findViewById(R.id.ln_head);

		subContentLn = (LinearLayout) view.findViewById(R.id.subLayout_Content);// 消息转发item
		subContent = (TextView) view.findViewById(R.id.tvItemSubContent_content);// 消息转发item
		subContentPic = (ImageView) view.findViewById(R.id.subContentPic_content);// 消息转发item

		// 列表
		foot = new LinearLayout(ContentTextActivity.this);
		// The footer is full width and 170 pixels high; mtext shows the loading text until the
		// first response arrives.
		foot.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 170));
		mtext = new TextView(ContentTextActivity.this);
		mtext.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 170));
		mtext.setText("正在加载...");
		mtext.setGravity(Gravity.CENTER_HORIZONTAL);
		mtext.setTextColor(Color.BLACK);
		foot.setGravity(Gravity.CENTER);
		foot.addView(mtext);

		mlistListView = (ListView) findViewById(R.id.lv_reply);
		// Header and footer are added before setAdapter so the list includes them from the start.
		mlistListView.addHeaderView(view, null, true);
		mlistListView.addFooterView(foot);
		mlistListView.setOnItemClickListener(this);
		mlistListView.setHeaderDividersEnabled(false);
		mlistListView.setFooterDividersEnabled(false);
		// reply is still null here, so the adapter starts empty; reply is created further down,
		// and the callbacks hand it to the adapter through setReplay.
		mContentAdapter = new ContentAdapter(this, reply);
		mlistListView.setAdapter(mContentAdapter);

		commentLn = (ImageView) findViewById(R.id.replay_comment);
		forwardLn = (ImageView) findViewById(R.id.replay_forwarding);
		favoriteLn = (LinearLayout) findViewById(R.id.replay_favorite);
		moreLn = (ImageView) findViewById(R.id.replay_more);

		isfavoriteIv = (ImageView) findViewById(R.id.iv_favorite);
		lindocument = (LinearLayout) findViewById(R.id.lin_document);
		lin = (LinearLayout) findViewById(R.id.lin);
		title = (TextView) findViewById(R.id.title);
		documentPic = (ImageView) findViewById(R.id.documentPic);
		documentName = (TextView) findViewById(R.id.documentName);
		Intent intent = getIntent();
		// The "intent" extra chooses the title for the picture, document or answers entry; any
		// other value keeps the layout's title.
		String from = intent.getStringExtra("intent");
		reply = new ArrayList<FragmentReply>();
		if (from != null) {
			if (from.equals("photocenter")) {
				title.setText("图片详情");
			} else if (from.equals("document")) {
				title.setText("文档中心");
			} else if (from.equals("answers")) {
				title.setText("问答中心");
			}
		}
		// init reads fragments, which loadViewLayout sets, and the header views bound above, so
		// both must be ready before this call.
		init();
	}

	private void init() {
		// 判断信息是否为空
		if (fragments != null) {
			// "true" marks the post as favorited: pressed icon and tag 0. Any other value, null
			// included, gives the plain icon and tag 1.
			favorite = fragments.getIsFavorite();
			if ("true".equals(favorite)) {
				isfavoriteIv.setBackgroundResource(R.drawable.favorited_press2x);
				tag = 0;
			} else {
				isfavoriteIv.setBackgroundResource(R.drawable.favorite2x);
				tag = 1;
			}
			dataHelper = DataHelper.getInstance(context);
			emotions = dataHelper.queryEmotionKey("expression_value_table");

			// 头像
			String url = fragments.getUserPicture();
			path = getResources().getString(R.string.temp);
			contentpath = getResources().getString(R.string.contenttemp);
			// The avatar cache path is the external storage directory, then path, then the MD5 of
			// the URL. Unlike the comment rows, no download starts here when no card is ready.
			String imagePath = Environment.getExternalStorageDirectory() + path + StoutUtils.getMD5(url);
			if (ImageUtil.sdcardIsAlready()) {
				Bitmap bitmap = ImageUtil.getImageFromLocal(imagePath);
				if (bitmap != null) {
					userPic.setImageBitmap(ImageUtil.GetRoundedCornerBitmap(bitmap, 6));
				} else {
					imageDownloader.download(url, userPic, "true");
				}
			}

			userNameTv.setText(fragments.getUserName());
			String content = fragments.getFragmentNote();

			// 内容
			SpannableStringBuilder style = new DealStringUtil(this, allUserNames, atusers, PersonalCenterActivity.class, content, contextTv).dealWeiboString(false);
			contextTv.setText(style);
			// Tag 3 here and tag 2 for the forwarded text mark this first render, and callBack
			// renders again with 0 and 1. Each tag equals the index given to setText2Emotion.
			contextTv.setTag(3);
			EmotionUtil emotionUtil = new EmotionUtil(emotions, dataHelper, context, true);
			emotionUtil.setText2Emotion(style, handler, content, 3, contextTv);

			timeTv.setText(fragments.getTime());
			fromTv.setText(fragments.getSource());
			transTv.setText(fragments.getFowardTimes());
			commentTv.setText(fragments.getReplyTimes());
			userId = fragments.getUserID();
			fragmentID = fragments.getFragmentID();
			userName = fragments.getUserName();

			final PersonalMyFragmentEntity fragment = fragments.getEntity();// 获取转发内容
			// 存在
			if (fragment != null) {
				subContentLn.setVisibility(View.VISIBLE);

				// The plain "name:text" is set first and then replaced by the styled version built
				// from the same string.
				subContent.setText(fragment.getUserName() + ":" + fragment.getFragmentNote());
				String subContenttext = fragment.getUserName() + ":" + fragment.getFragmentNote();

				// 转发内容
				SpannableStringBuilder styles = new DealStringUtil(this, allUserNames, atusers, PersonalCenterActivity.class, subContenttext, subContent).dealWeiboString(false);
				subContent.setText(styles);
				subContent.setTag(2);
				EmotionUtil emotionUtils = new EmotionUtil(emotions, dataHelper, context, true);
				emotionUtils.setText2Emotion(styles, handler, subContenttext, 2, subContent);
				// 显示图片
				if (fragment.getPictures() != null) {// 获取转发针对内容
					// Only the first picture of the forwarded post is shown, and tapping it opens
					// that picture through show.
					String urlImage = fragment.getPictures().get(0).getSmallPic();
					if (urlImage != null) {// 图片路径
						subContentPic.setVisibility(View.VISIBLE);
						String imagePath2 = Environment.getExternalStorageDirectory() + contentpath + StoutUtils.getMD5(urlImage);// 转发内容图片路径
						if (ImageUtil.sdcardIsAlready()) {
							Bitmap bitmap = ImageUtil.getImageFromLocal(imagePath2);
							if (bitmap != null) {
								subContentPic.setImageBitmap(bitmap);
								subContentPic.setBackgroundDrawable(null);
							} else {
								imageDownloader.download(urlImage, subContentPic, "f");
							}
						} else {
							imageDownloader.download(urlImage, subContentPic, "f");
						}
						subContentPic.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								show(fragment.getPictures().get(0));

							}
						});
					}
					// 显示文档
				} else if (fragment.getDocument() != null) {
					String documentPicUrl = fragment.getDocument().getDocumentShowPic();
					if (documentPicUrl != null) {
						subContentPic.setVisibility(View.VISIBLE);
						String imagePath2 = Environment.getExternalStorageDirectory() + contentpath + StoutUtils.getMD5(documentPicUrl);
						if (ImageUtil.sdcardIsAlready()) {
							Bitmap bitmap = ImageUtil.getImageFromLocal(imagePath2);
							if (bitmap != null) {
								subContentPic.setImageBitmap(bitmap);
								subContentPic.setBackgroundDrawable(null);
							} else {
								imageDownloader.download(documentPicUrl, subContentPic, "f");
							}

						} else {
							imageDownloader.download(documentPicUrl, subContentPic, "f");
						}
						String docTypes = fragment.getDocument().getDocType();
						final String document = fragment.getDocument().getDocument();
						// Documents of type "rar" get no click handler. Any other type is saved to
						// path and opened when its picture is tapped.
						if(!docTypes.equals("rar")){
						subContentPic.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// The progress dialog is shown, its content is swapped for
								// progressdialog_def with the loading text, and then the document
								// is saved in the background; handler closes the dialog.
								pd = new ProgressDialog(ContentTextActivity.this);
								pd.show();
								LayoutInflater layoutInflater = LayoutInflater.from(ContentTextActivity.this);
								ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams((int) getResources().getDimension(R.dimen.progressdialogwidth), ViewGroup.LayoutParams.WRAP_CONTENT);
								View contentView = layoutInflater.inflate(R.layout.progressdialog_def, null);
								TextView elseTxtView = (TextView) contentView.findViewById(R.id.progressMessageTextId);
								elseTxtView.setText("正在加载文档...");
								pd.setContentView(contentView, layoutParams);
								pd.show();
								savefile(document, Environment.getExternalStorageDirectory() + path);
							}
						});
						}

					}
				}

			}

			if (fragments.getPictures() != null) {// 显示图片
				String smallUrl = fragments.getPictures().get(0).getSmallPic();
				// The placeholder ppicdefault is set first and stays until the cached file or the
				// download replaces it.
				contentPic.setVisibility(View.VISIBLE);
				contentPic.setImageResource(R.drawable.ppicdefault);
				String imagePath2 = Environment.getExternalStorageDirectory() + contentpath + StoutUtils.getMD5(smallUrl);// 内容图片路径
				if (ImageUtil.sdcardIsAlready()) {
					Bitmap bitmap = ImageUtil.getImageFromLocal(imagePath2);
					if (bitmap != null) {
						contentPic.setImageBitmap(bitmap);
						contentPic.setBackgroundDrawable(null);
					} else {
						imageDownloader.download(smallUrl, contentPic, "f");
					}
				} else {
					imageDownloader.download(smallUrl, contentPic, "f");
				}
				contentPic.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						show(fragments.getPictures().get(0));

					}
				});
				// 显示文档
			} else if (fragments.getDocument() != null) {
				String documentPicUrl = fragments.getDocument().getDocumentShowPic();
				if (documentPicUrl != null) {
					// A document post shows the document row with its name, its preview picture
					// and an icon for its type.
					lin.setVisibility(View.VISIBLE);
					contentPic.setVisibility(View.VISIBLE);
					documentName.setVisibility(View.VISIBLE);
					documentPic.setVisibility(View.VISIBLE);
					documentName.setText(fragments.getDocument().getDocumentName());
					if (documentPicUrl != null) {
						String imagePath2 = Environment.getExternalStorageDirectory() + contentpath + StoutUtils.getMD5(documentPicUrl);
						if (ImageUtil.sdcardIsAlready()) {
							Bitmap bitmap = ImageUtil.getImageFromLocal(imagePath2);
							if (bitmap != null) {
								contentPic.setImageBitmap(bitmap);
								contentPic.setBackgroundDrawable(null);
							} else {
								imageDownloader.download(documentPicUrl, contentPic, "f");
							}

						} else {
							imageDownloader.download(documentPicUrl, contentPic, "f");
						}
						String docType = fragments.getDocument().getDocType();
						// Icon by type: "doc"/"docx" gives word, "xlsx" gives xls, and "rar",
						// "rarx", "zip" and "zipx" all give zip. An unknown type keeps the
						// layout's icon.
						if ("docx".equals(docType) || "doc".equals(docType)) {
							documentPic.setImageResource(R.drawable.word);
						} else if ("pdf".equals(docType) || "pdfx".equals(docType)) {
							documentPic.setImageResource(R.drawable.pdf);
						} else if ("xls".equals(docType) || "xlsx".equals(docType)) {
							documentPic.setImageResource(R.drawable.xls);
						} else if ("ppt".equals(docType) || "pptx".equals(docType)) {
							documentPic.setImageResource(R.drawable.ppt);
						} else if ("rar".equals(docType) || "rarx".equals(docType)) {
							documentPic.setImageResource(R.drawable.zip);
						} else if ("zip".equals(docType) || "zipx".equals(docType)) {
							documentPic.setImageResource(R.drawable.zip);
						}
						final String documents = fragments.getDocument().getDocument();
						// As for forwarded posts, type "rar" leaves the document row without a
						// click handler.
						if(!docType.equals("rar")){
						lindocument.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								pd = new ProgressDialog(ContentTextActivity.this);
								pd.show();
								LayoutInflater layoutInflater = LayoutInflater.from(ContentTextActivity.this);
								ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams((int) getResources().getDimension(R.dimen.progressdialogwidth), ViewGroup.LayoutParams.WRAP_CONTENT);
								View contentView = layoutInflater.inflate(R.layout.progressdialog_def, null);
								TextView elseTxtView = (TextView) contentView.findViewById(R.id.progressMessageTextId);
								elseTxtView.setText("正在加载文档...");
								pd.setContentView(contentView, layoutParams);
								pd.show();
								savefile(documents, Environment.getExternalStorageDirectory() + path);
							}
						});
						}
					}
				}

			}
		}
	}

	public void savefile(final String document, final String path) {
		// Saves the document into path on a new thread. It posts what 0 with the saved path, or
		// what 1 on any exception, to handler, which runs on the main thread where it was created.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message message = Message.obtain();
				try {
					String newPath = FileUtils.saveFileTocache(document, path);
					message.obj = newPath;
					message.what = 0;
					handler.sendMessage(message);
				} catch (Exception e) {
					e.printStackTrace();
					message.what = 1;
					handler.sendMessage(message);
				}
			}
		}).start();
	}

	Handler handler = new Handler() {
		// pd is dismissed before any branch. For what 0, FileUtils.openFile builds an intent for
		// the saved file; a null intent gives the uninstallAPK toast instead of starting an
		// activity. The same handler is also given to EmotionUtil and ContentAdapter.
		public void handleMessage(android.os.Message msg) {
			pd.dismiss();
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				String newPath = (String) msg.obj;
				Intent intent = FileUtils.openFile(newPath, context);

				if (intent == null) {
					StoutUtils.showToast(context, R.string.uninstallAPK);
				} else {
					context.startActivity(intent);
				}

				break;

			case 1:
				StoutUtils.showToast(context, R.string.loadfail);
				break;
			}
		};
	};

	protected void show(PictureEntity pictureEntity) {
		// Passes the picture as the parcelable "pictureEntity" and starts ShowPhotoActivity
		// through context with FLAG_ACTIVITY_NEW_TASK.
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putParcelable("pictureEntity", pictureEntity);
		intent.putExtras(bundle);
		intent.setClass(context, ShowPhotoActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void loadViewLayout() {
		// Registers this activity in the global lists used by back, home and GlobleData, and sets
		// the click guard again so comment rows react.
		GlobleData.ACTIVITYSETS.add(this);
		Constant.isCanOnclicked = true;
		GlobleData.multyActivitys.add(this);
		GlobleData.getInstance().addActivity(this);
		setContentView(R.layout.content_text);
		Intent intent = getIntent();
		// The post comes only from the "fragments" parcelable. When it is null, init fills nothing
		// and processLogic sends no request.
		fragments =  intent.getParcelableExtra("fragments");// 微博实体
		type = intent.getIntExtra("type", 0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// ISSUCCESSFORWARD is set outside this class after a forward. It is shown once and then
		// cleared, so when onRestart has already shown it, this check finds false.
		if (GlobleData.ISSUCCESSFORWARD) {
			StoutUtils.showToast(this, R.string.forwardFragsuccess);
			GlobleData.ISSUCCESSFORWARD = false;
		}
	}

	@Override
	protected void processLogic() {
		// Comments are requested from "Message.aspx" only when a token and a post are both
		// present; otherwise the footer keeps its loading text.
		SharedPreferences preferences = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		token = preferences.getString("token", null);
		if (token != null) {
			if (fragments != null) {
				// 获取评论信息
				String path = "Message.aspx";
				String data = UrlUtils.getReplyJson(token, fragments.getFragmentID());
				getDataFromServer(data, callBack, path);
			}
		}

	}

	private DataCallback<String> callBack = new DataCallback<String>() {

		@Override
		public void processData(String result, boolean flag) {
			// A null result and the string "error" both count as a failed request, and the network
			// message is shown in the footer.
			if (result != null) {
				if (result.equals("error")) {
					foot.setVisibility(View.VISIBLE);
					mtext.setText("网络不给力，请稍后再试！");
					mlistListView.setFooterDividersEnabled(false);
				} else {
					try {
						JSONObject obj = new JSONObject(result);

						// 获取是否收藏isFavorite
						boolean isFavorite = obj.getBoolean("IsFavorite");
						if (isFavorite) {
							isfavoriteIv.setBackgroundResource(R.drawable.favorited_press2x);
						}
						JsonParserUtil.parseFragmentReply(result, new ParseCallBack<FragmentReplys>() {

							@Override
							public void parseJson(FragmentReplys t) {
								// 关于@的逻辑
								atusers = t.getAtuser();
								// Each mentioned user's name is appended in order, so
								// DealStringUtil can match "@name" text against allUserNames.
								if (atusers != null) {
									for (int i = 0; i < atusers.size(); i++) {
										String name = atusers.get(i).getUserName();
										allUserNames.add(name);
									}
								}
								// Received comments are appended to reply and the footer is
								// removed; a null comment list shows the no-comment text in the
								// footer instead.
								if (t.getFragmentReply() != null) {
									reply.addAll(t.getFragmentReply());
									mtext.setText(null);
									foot.setVisibility(View.GONE);
									mlistListView.removeFooterView(foot);
									mlistListView.setFooterDividersEnabled(true);
								} else {
									foot.setVisibility(View.VISIBLE);
									mtext.setText("还没有人来评论，快来抢沙发！");
									mlistListView.setFooterDividersEnabled(false);
								}
							}
						});

						// The adapter gets the list, mention data and handler again and redraws.
						mContentAdapter.setReplay(reply);
						mContentAdapter.setAtusers(atusers);
						mContentAdapter.setAllUserNames(allUserNames);
						mContentAdapter.setHandler(handler);
						mContentAdapter.notifyDataSetChanged();
						// After a comment was posted elsewhere, the list jumps to position 1, the
						// first comment below the header, and the flag is cleared so this happens
						// only once.
						if (GlobleData.ISSUCCESSREPORTCONNTENT) {
							mlistListView.setSelection(1);
							GlobleData.ISSUCCESSREPORTCONNTENT = false;
						}
						// 主数据
						String content = fragments.getFragmentNote() + "  ";

						SpannableStringBuilder style = new DealStringUtil(ContentTextActivity.this, allUserNames, atusers, PersonalCenterActivity.class, content, contextTv).dealWeiboString(false);
						contextTv.setText(style);
						contextTv.setTag(0);
						EmotionUtil emotionUtil = new EmotionUtil(emotions, dataHelper, ContentTextActivity.this, false);
						emotionUtil.setText2Emotion(style, handler, content, 0, contextTv);
						if (fragments.getEntity() != null) {
							// 子数据
							String subContenttext = fragments.getEntity().getUserName() + ":" + fragments.getEntity().getFragmentNote();

							// 转发内容
							SpannableStringBuilder styles = new DealStringUtil(ContentTextActivity.this, allUserNames, atusers, PersonalCenterActivity.class, subContenttext, subContent).dealWeiboString(false);
							subContent.setText(styles);
							subContent.setTag(1);
							EmotionUtil emotionUtils = new EmotionUtil(emotions, dataHelper, ContentTextActivity.this, false);
							emotionUtils.setText2Emotion(styles, handler, subContenttext, 1, subContent);
						}

					} catch (Exception e) {
						e.printStackTrace();
						showToast();
					}
				}
				// 网络为空
			} else {
				foot.setVisibility(View.VISIBLE);
				mtext.setText("网络不给力，请稍后再试！");
				mlistListView.setFooterDividersEnabled(false);
			}

		}

	};

	private DataCallback<String> favoriteCallBack = new DataCallback<String>() {

		@Override
		public void processData(String result, boolean flag) {
			if (result == null) {
				callbackTag = 1;
			} else {
				try {
					final JSONObject obj = new JSONObject(result);
					String code = obj.getString("code");
					// On "success" the icon and tag flip: tag 0 becomes 1 with the plain icon, and
					// tag 1 becomes 0 with the pressed icon. Other codes only set callbackTag.
					if (code.equals("success")) {
						switch (tag) {
						case 0:
							isfavoriteIv.setBackgroundResource(R.drawable.favorite2x);
							tag = 1;
							break;
						case 1:
							isfavoriteIv.setBackgroundResource(R.drawable.favorited_press2x);
							tag = 0;
							break;
						default:
							break;
						}
					} else {
						callbackTag = 1;
					}

				} catch (Exception e) {
					callbackTag = 1;
				}
			}

		}

	};

	@Override
	protected void setListener() {
		// The bar buttons and the header's ln_head all use this activity as click listener, and
		// each is handled in onClickEvent by id.
		backBtn.setOnClickListener(this);
		homeBtn.setOnClickListener(this);
		head.setOnClickListener(this);
		commentLn.setOnClickListener(this);
		forwardLn.setOnClickListener(this);
		favoriteLn.setOnClickListener(this);
		moreLn.setOnClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int itemPosition, long id) {
		// 位置 0 是列表头
		if (reply.size() != 0 && itemPosition > 0) {
			// List position p maps to reply index p - 1; the header at 0 and an empty list are
			// ignored. For example, itemPosition 2 picks reply index 1 and stores 2 in position
			// for deleteCallBack.
			final String rid = reply.get(itemPosition - 1).getReplyID();
			position = itemPosition;
			SharedPreferences sharedPreferences = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
			String userId = sharedPreferences.getString("UserID", null);
			String replyUserId = reply.get(itemPosition - 1).getUserID();
			// The popup is chosen by the same rule as a tap on a row's text.
			if (replyUserId != null && !reply.get(itemPosition - 1).getUserID().equals(userId)) {
				showDialogReplay(rid);
			} else {
				showDialog(rid);
			}

		}
	}

	/**
	 * 当前方法说明：本人评论删除弹出框
	 **/
	private void showDialog(final String rid) {
		// Setting the guard again lets the next row tap through. okView opens the reply screen,
		// and cancelView is relabelled as delete.
		Constant.isCanOnclicked = true;
		layoutInflater = LayoutInflater.from(this);

		View menuView = layoutInflater.inflate(R.layout.deletedialog, null);
		TextView elsetxt = (TextView) menuView.findViewById(R.id.dialogTextTitleId);
		elsetxt.setText(R.string.selectOperator);

		TextView okView = (TextView) menuView.findViewById(R.id.okId);
		okView.setText(R.string.repaly);
		okView.setVisibility(View.VISIBLE);
		TextView cancleView = (TextView) menuView.findViewById(R.id.cancelId);
		cancleView.setText(R.string.delete);
		cancleView.setVisibility(View.VISIBLE);

		int dialogHeith = getResources().getDimensionPixelSize(R.dimen.page_window_height);
		Display display = getWindowManager().getDefaultDisplay();

		int width = display.getWidth();
		int dialogPos = display.getHeight();
		View view = layoutInflater.inflate(R.layout.content_text, null);
		window = StoutUtils.makePopupWindow(this, true, view, menuView, width, dialogHeith, dialogPos);

		okView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				repalyContent(rid);
				window.dismiss();
			}
		});
		cancleView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				window.dismiss();
				pd = new ProgressDialog(ContentTextActivity.this);
				pd.show();
				LayoutInflater layoutInflater = LayoutInflater.from(ContentTextActivity.this);
				ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams((int) getResources().getDimension(R.dimen.progressdialogwidth), ViewGroup.LayoutParams.WRAP_CONTENT);
				View contentView = layoutInflater.inflate(R.layout.progressdialog_def, null);
				TextView elseTxtView = (TextView) contentView.findViewById(R.id.progressMessageTextId);
				elseTxtView.setText("正在删除评论...");
				pd.setContentView(contentView, layoutParams);
				// The network is checked before deleteReply; without it the progress dialog is
				// closed again and the network toast shown.
				if (HttpUtil.checkReqestNetworkState(ContentTextActivity.this)) {
					deleteReply(rid);
				} else {
					showToast();
					pd.dismiss();
				}
			}

		});

	}

	/**
	 * 当前方法说明：他人评论回复弹出框
	 **/
	private void showDialogReplay(final String rid) {
		// Popup for another user's comment: reply opens the reply screen, and cancel only closes
		// the popup.
		Constant.isCanOnclicked = true;
		layoutInflater = LayoutInflater.from(this);
		View menuView = layoutInflater.inflate(R.layout.deletedialog, null);
		TextView elsetxt = (TextView) menuView.findViewById(R.id.dialogTextTitleId);
		elsetxt.setText(R.string.selectOperator);

		TextView okView = (TextView) menuView.findViewById(R.id.okId);
		okView.setText(R.string.repaly);
		okView.setVisibility(View.VISIBLE);
		TextView cancleView = (TextView) menuView.findViewById(R.id.cancelId);
		cancleView.setText(R.string.cancel);
		cancleView.setVisibility(View.VISIBLE);

		int dialogHeith = getResources().getDimensionPixelSize(R.dimen.page_window_height);
		Display display = getWindowManager().getDefaultDisplay();

		int width = display.getWidth();
		int dialogPos = display.getHeight();
		View view = layoutInflater.inflate(R.layout.content_text, null);
		window = StoutUtils.makePopupWindow(this, true, view, menuView, width, dialogHeith, dialogPos);

		okView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				repalyContent(rid);
				window.dismiss();
			}
		});
		cancleView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				window.dismiss();
			}
		});
	}

	protected void deleteReply(String rid) {
		// Sends the delete for one comment id to "Fragment.aspx". deleteCallBack removes reply
		// index position - 1, so position must already point at this comment.
		String data = UrlUtils.getDelteReplyJson(token, rid);
		getDataFromServer(data, deleteCallBack, "Fragment.aspx");

	}

	private void repalyContent(String rid) {
		// Opens the reply screen with REPLAYCOMMENT, the post and the comment id, and finishes
		// this screen as the post comment button does.
		Intent replay = new Intent(ContentTextActivity.this, ReportContentActivity.class);
		replay.putExtra(Constant.CONTENT, Constant.REPLAYCOMMENT);
		replay.putExtra("fragmentID", fragmentID);
		replay.putExtra("rid", rid);
		Bundle bundle = new Bundle();
		bundle.putParcelable("fragments", fragments);
		replay.putExtras(bundle);
		startActivity(replay);
		finish();
	}

	private DataCallback<String> deleteWeiboCallBack = new DataCallback<String>() {

		@Override
		public void processData(String result, boolean flag) {
			// Handles the result of deleting the whole post. On "success", GLOBLEDATATYPE becomes
			// 1 and this screen closes; a null result, another code or bad JSON each give the
			// deleteFailure toast.
			pd.dismiss();
			if (result == null) {
				StoutUtils.showToast(ContentTextActivity.this.context, R.string.deleteFailure);
			} else {
				try {
					final JSONObject obj = new JSONObject(result);
					String code = obj.getString("code");
					if (code.equals("success")) {
						GlobleData.GLOBLEDATATYPE = 1;
						finish();
					} else {
						// 删除失败
						StoutUtils.showToast(ContentTextActivity.this.context, R.string.deleteFailure);
					}
				} catch (Exception e) {
					StoutUtils.showToast(ContentTextActivity.this.context, R.string.deleteFailure);
				}
			}

		}
	};

	private DataCallback<String> deleteCallBack = new DataCallback<String>() {

		@Override
		public void processData(String result, boolean flag) {
			if (result == null) {
				pd.dismiss();
			} else {
				try {
					JSONObject obj = new JSONObject(result);
					String code = obj.getString("code");
					pd.dismiss();
					if (code.equals("success")) {
						// position - 1 is the reply index of the comment chosen in the popup.
						reply.remove(position - 1);
						if (reply.size() > 0) {
							foot.setVisibility(View.GONE);
							mlistListView.removeFooterView(foot);
							mContentAdapter.setReplay(reply);
							mContentAdapter.setAtusers(atusers);
							mContentAdapter.setAllUserNames(allUserNames);
							mContentAdapter.setHandler(handler);
							mContentAdapter.notifyDataSetChanged();
						} else {

							// When the last comment is gone, the footer with the no-comment text
							// is added back and a new adapter is set on the list, so the list is
							// built again with that footer.
							foot.setVisibility(View.VISIBLE);
							mtext.setText("还没有人来评论，快来抢沙发！");
							mtext.setVisibility(View.VISIBLE);
							mlistListView.addFooterView(foot);
							mlistListView.setFooterDividersEnabled(false);
							mContentAdapter = new ContentAdapter(ContentTextActivity.this, reply);
							mlistListView.setAdapter(mContentAdapter);

						}
					} else if (!obj.isNull("msg")) {
						// A non-null "msg" is taken to mean the user may not delete this comment,
						// and noAuthority is shown; the message text itself is not displayed.
						obj.getString("msg");
						StoutUtils.showToast(ContentTextActivity.this.context, R.string.noAuthority);
					} else {
						StoutUtils.showToast(ContentTextActivity.this.context, R.string.deletefailure);
					}
				} catch (Exception e) {
					pd.dismiss();
					StoutUtils.showToast(ContentTextActivity.this.context, R.string.deletefailure);
				}
			}

		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 监听返回键
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key closes every activity in ACTIVITYSETS, as the back button does, and
			// returning true keeps the default handling from also running.
			for (Activity activity : GlobleData.ACTIVITYSETS) {
				activity.finish();
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	private void showToast() {
		// Network-state toast, used when there is no network or a response could not be parsed.
		StoutUtils.showToast(context, R.string.checknetstate);

	}

	/**
	 * 当前方法说明：删除微博弹出框
	 **/
	private void showDeletePostDialog() {
		// 关闭菜单框
		window.dismiss();
		// 创建一个对话框
		View contentView = layoutInflater.inflate(R.layout.notifydialog, null);

		// Relies on window and layoutInflater as set by initPop, whose okView opens this dialog.
		Button okBtn = (Button) contentView.findViewById(R.id.btnOkId);
		Button cancelBtn = (Button) contentView.findViewById(R.id.btnCancelId);

		// The dialog is shown first and then given the notifydialog layout at alertdialogwidth.
		final Dialog dialog = new AlertDialog.Builder(this).show();
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams((int) getResources().getDimension(R.dimen.alertdialogwidth), ViewGroup.LayoutParams.WRAP_CONTENT);
		// 加载布局
		dialog.setContentView(contentView, layoutParams);
		dialog.show();
		okBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
				if (HttpUtil.checkReqestNetworkState(ContentTextActivity.this)) {
					// The request JSON is built by joining the token and fragmentID into the
					// string.
					String data = "{\"source\":\"android\",\"transaction\":\"delFragment\",\"token\":\"" + token + "\",\"fragmentid\":\"" + fragmentID + "\"}";
					pd = new ProgressDialog(ContentTextActivity.this);
					pd.show();
					ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams((int) getResources().getDimension(R.dimen.progressdialogwidth), ViewGroup.LayoutParams.WRAP_CONTENT);
					View contentView = layoutInflater.inflate(R.layout.progressdialog_def, null);
					TextView elseTxtView = (TextView) contentView.findViewById(R.id.progressMessageTextId);
					elseTxtView.setText(R.string.deleteFragmenting);
					pd.setContentView(contentView, layoutParams);
					pd.show();
					getDataFromServer(data, deleteWeiboCallBack, "Fragment.aspx");
					// ContentDao.delete runs as soon as the request is sent, before
					// deleteWeiboCallBack sees the result.
					ContentDao dao = new ContentDao(ContentTextActivity.this);
					dao.delete();
				} else {
					StoutUtils.showToast(ContentTextActivity.this.context, R.string.checknetstate);
				}
			}
		});

		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
	}

	protected void onRestart() {
		System.out.println(GlobleData.ISSUCCESSFORWARD + " knfdkfkdfndknfdk ");
		super.onRestart();
		// onRestart runs before onResume when the user returns to this screen, so the forward
		// toast shows here once and onResume then finds the flag cleared.
		if (GlobleData.ISSUCCESSFORWARD) {
			StoutUtils.showToast(this, R.string.forwardFragsuccess);
			GlobleData.ISSUCCESSFORWARD = false;
		}
	}

}
