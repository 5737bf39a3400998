/*
 * Shows a list of PersonalMyFragmentEntity posts as recycled home_list rows for a
 * PersonalInfoListView. getView fills each row through a HolderView kept in the row's tag: avatar,
 * name, time, linked text from DealStringUtil passed on to EmotionUtil, one picture or document
 * preview, an optional embedded entity shown as sub-content, counters and a visibility badge.
 * Images are read from external-storage files whose names come from StoutUtils.getMD5 of the URL,
 * and otherwise go to ImageDownloader. Tapping a picture calls show to open ShowPhotoActivity.
 * Tapping a document preview calls savefile, which saves on a worker thread and opens the file
 * back on the main thread.
 */
package com.obbetix.tongshijian.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obbetix.tongshijian.db.DataHelper;
import com.obbetix.tongshijian.domian.AllUserEntity;
import com.obbetix.tongshijian.domian.Document;
import com.obbetix.tongshijian.domian.PersonalMyFragmentEntity;
import com.obbetix.tongshijian.domian.PictureEntity;
import com.obbetix.tongshijian.ui.PersonalCenterActivity;
import com.obbetix.tongshijian.ui.R;
import com.obbetix.tongshijian.ui.ShowPhotoActivity;
import com.obbetix.tongshijian.util.DealStringUtil;
import com.obbetix.tongshijian.util.EmotionUtil;
import com.obbetix.tongshijian.util.FileUtils;
import com.obbetix.tongshijian.util.ImageDownloader;
import com.obbetix.tongshijian.util.ImageUtil;
import com.obbetix.tongshijian.util.StoutUtils;
import com.obbetix.tongshijian.widget.OnExtraToucherLister;
import com.obbetix.tongshijian.widget.OnToucherLister;
import com.obbetix.tongshijian.widget.PersonalInfoListView;
import com.obbetix.tongshijian.widget.SkipClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows come from fragments; allUserNames and atUsers are passed to every DealStringUtil and stay
 * null until their setters run.
 */
public class FragmentsAdapter extends BaseAdapter {

	private Context context;
	private List<PersonalMyFragmentEntity> fragments;
	private PersonalInfoListView fragmentslv;
	/**
	 * Value of R.string.temp, appended to the external storage directory; it names the avatar
	 * cache folder and the folder documents are saved to.
	 */
	private String path;
	/**
	 * Value of R.string.contenttemp, the folder for picture and document preview files.
	 */
	private String contentpath;
	private ImageDownloader imageDownloader;
	/**
	 * Shared dialog: the document click listeners show it and savefile's handler dismisses it.
	 */
	private ProgressDialog pd;
	private DataHelper dataHelper;
	/**
	 * Emoticon keys, read once per adapter from "expression_value_table" and reused for every row.
	 */
	private List<String> emotions;
	/**
	 * Passed to EmotionUtil.setText2Emotion; savefile uses its own local Handler instead.
	 */
	private Handler handler;
	private Activity activity;
	private ArrayList<AllUserEntity> atUsers;
	private ArrayList<String> allUserNames;
	
	public FragmentsAdapter(Context context,List<PersonalMyFragmentEntity> fragments,
			PersonalInfoListView fragmentslv,ProgressDialog pd,Handler handler,Activity activity) {
		this.context = context;
		this.activity = activity;
		this.fragments = fragments;
		this.fragmentslv = fragmentslv;
		path = context.getResources().getString(R.string.temp);
		contentpath = context.getResources().getString(R.string.contenttemp);
		dataHelper = DataHelper.getInstance(context);
		emotions = dataHelper.queryEmotionKey("expression_value_table");
		imageDownloader = new ImageDownloader(context);
		this.pd = pd;
		this.handler = handler;
	}

	/**
	 * Leaves fragments null, so getCount reports 0 until setFragments is called.
	 */
	public FragmentsAdapter(Context context,PersonalInfoListView fragmentslv,ProgressDialog pd,Handler handler,Activity activity) {
		this.context = context;
		this.activity = activity;
		this.fragmentslv = fragmentslv;
		path = context.getResources().getString(R.string.temp);
		contentpath = context.getResources().getString(R.string.contenttemp);
		dataHelper = DataHelper.getInstance(context);
		emotions = dataHelper.queryEmotionKey("expression_value_table");
		imageDownloader = new ImageDownloader(context);
		this.pd = pd;
		this.handler = handler;
	}
	
	
	public ArrayList<AllUserEntity> getAtUsers()
	{
		return atUsers;
	}

	public void setAtUsers(ArrayList<AllUserEntity> atUsers)
	{
		this.atUsers = atUsers;
	}
	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public List<PersonalMyFragmentEntity> getFragments() {
		return fragments;
	}

	/**
	 * Only swaps the reference; the owner must call notifyDataSetChanged for the list to redraw.
	 */
	public void setFragments(List<PersonalMyFragmentEntity> fragments) {
		this.fragments = fragments;
	}

	public ListView getFragmentslv() {
		return fragmentslv;
	}

	public void setFragmentslv(PersonalInfoListView fragmentslv) {
		this.fragmentslv = fragmentslv;
	}

	public ArrayList<String> getAllUserNames() {
		return allUserNames;
	}

	public void setAllUserNames(ArrayList<String> allUserNames) {
		this.allUserNames = allUserNames;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the adapter can exist before data arrives.
		return fragments==null?0:fragments.size();
	}

	@Override
	public Object getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids do not follow an entry when the list is reordered.
		return position;
	}

	@Override
	public View getView(final  int position, View convertView, ViewGroup parent) {
		// A recycled row already carries its HolderView in the tag; only a newly inflated row pays
		// for the findViewById lookups below.
		HolderView holderView = null;
		if(convertView!=null){
			holderView = (HolderView) convertView.getTag();
		}else{
			/**解决嵌套的listview的滑动冲突start*/
			convertView = View.inflate(context, R.layout.home_list, null);
			holderView = new HolderView();
			holderView.homeLinearLayout =  (LinearLayout) convertView.findViewById(R.id.homelinearlayout);
			holderView.itemLinearLayout = (LinearLayout) convertView.findViewById(R.id.fragment);
			/**解决嵌套的listview的滑动冲突end*/
			holderView.iv_userPic = (ImageView)convertView.findViewById(R.id.iv_user);
			holderView.tv_userName = (TextView)convertView.findViewById(R.id.tv_username);
			holderView.tv_time = (TextView)convertView.findViewById(R.id.tv_time);
			holderView.tv_userContent = (TextView)convertView.findViewById(R.id.tvItemContent);
			holderView.iv_contentPic = (ImageView)convertView.findViewById(R.id.contentPic);
			holderView.ln_subContent = (LinearLayout)convertView.findViewById(R.id.subLayout);
			holderView.tv_subContent = (TextView)convertView.findViewById(R.id.tvItemSubContent);
			holderView.iv_subContentPic = (ImageView)convertView.findViewById(R.id.subContentPic);
			holderView.tv_from = (TextView)convertView.findViewById(R.id.tvfrom);
			holderView.tv_forward = (TextView)convertView.findViewById(R.id.tv_forward);
			holderView.tv_comment = (TextView)convertView.findViewById(R.id.tv_comment);
			holderView.iv_PrivateNotice=(LinearLayout) convertView.findViewById(R.id.PrivateNotice);
			holderView.nameAndTimeLayout=(RelativeLayout) convertView.findViewById(R.id.nameAndTimeLayoutId);
			holderView.contentImgLayout=(FrameLayout) convertView.findViewById(R.id.fragContentImgLayoutId);
			holderView.btmLayout=(LinearLayout) convertView.findViewById(R.id.btmLayoutId);
			convertView.setTag(holderView);
		}
		
		String imageUrl = fragments.get(position).getUserPicture();
		// The cache file is external storage dir + temp string + getMD5(url), so the same avatar
		// URL always maps to the same file.
		String imagePath = Environment.getExternalStorageDirectory() + path+StoutUtils.getMD5(imageUrl);
		// A recycled row must not keep the previous user's avatar.
		holderView.iv_userPic.setImageResource(R.drawable.avatar);
		// Without ready external storage the local read is skipped and the URL goes straight to
		// the downloader; avatars pass "true" and content images "f" as the third argument.
		if(ImageUtil.sdcardIsAlready()){
			Bitmap bitmap = ImageUtil.getImageFromLocal(imagePath);
			if(bitmap!=null){
				// Local avatars get rounded corners with radius 6 before display.
				holderView.iv_userPic.setImageBitmap(ImageUtil.GetRoundedCornerBitmap(bitmap, 6));
			}else{
				imageDownloader.download(imageUrl, holderView.iv_userPic, "true");
			}
		}else{
			imageDownloader.download(imageUrl, holderView.iv_userPic, "true");
		}
		
		holderView.tv_userName.setText(fragments.get(position).getUserName());
		holderView.tv_time.setText(fragments.get(position).getTime());
		
		String content=fragments.get(position).getFragmentNote();
		// DealStringUtil receives the target TextView and PersonalCenterActivity's class and
		// returns a span builder; the same builder is later handed to EmotionUtil.
		SpannableStringBuilder style =new DealStringUtil(context, allUserNames, atUsers, PersonalCenterActivity .class,content,holderView.tv_userContent).dealWeiboString(true);//处理文本内容
		holderView.tv_userContent.setText(style);
		holderView.tv_userContent.setTag(position);
		
		/**解决嵌套的listview的滑动冲突start*/
		holderView.tv_userContent.setOnTouchListener(new OnToucherLister(holderView.homeLinearLayout, holderView.itemLinearLayout, holderView.tv_userContent));
		// Layout areas around the text use OnExtraToucherLister while the two text views use
		// OnToucherLister; every listener gets the row's outer and inner layouts and the main text
		// view.
		holderView.nameAndTimeLayout.setOnTouchListener(new OnExtraToucherLister(holderView.homeLinearLayout, holderView.itemLinearLayout, holderView.tv_userContent));
		holderView.btmLayout.setOnTouchListener(new OnExtraToucherLister(holderView.homeLinearLayout, holderView.itemLinearLayout, holderView.tv_userContent));
		holderView.contentImgLayout.setOnTouchListener(new OnExtraToucherLister(holderView.homeLinearLayout, holderView.itemLinearLayout, holderView.tv_userContent));
		holderView.ln_subContent.setOnTouchListener(new OnExtraToucherLister(holderView.homeLinearLayout, holderView.itemLinearLayout, holderView.tv_userContent));
		holderView.tv_subContent.setOnTouchListener(new OnToucherLister(holderView.homeLinearLayout, holderView.itemLinearLayout, holderView.tv_userContent));
		// The sub text takes its pressed and focused state from its parent ln_subContent, so the
		// whole sub block looks pressed together.
		holderView.tv_subContent.setDuplicateParentStateEnabled(true);
		/**解决嵌套的listview的滑动冲突end*/
		holderView.tv_userContent.setOnClickListener(new SkipClickListener(activity, fragments.get(position), holderView.homeLinearLayout));
		// Emoticons are applied only while the database is open; otherwise the text stays as
		// DealStringUtil built it.
		if (dataHelper != null && dataHelper.dbIsOpen()) {
			EmotionUtil emotionUtil = new EmotionUtil(emotions, dataHelper,context, false);
			emotionUtil.setText2Emotion(style, handler, content, position, holderView.tv_userContent);
		}
		
		// Pictures win over a document in the main entry, and only the first picture is shown.
		if(fragments.get(position).getPictures()!=null){
			
			final PictureEntity pictureEntity = fragments.get(position).getPictures().get(0);
			String imageContentPicUrl = pictureEntity.getSmallPic();
			
			if(imageContentPicUrl!=null){
				holderView.iv_contentPic.setVisibility(View.VISIBLE);
				// The placeholder is set before loading so a recycled row does not briefly show
				// the previous entry's picture.
				holderView.iv_contentPic.setImageResource(R.drawable.ppicdefault);
				imagePath = Environment.getExternalStorageDirectory()+ contentpath+StoutUtils.getMD5(imageContentPicUrl);
				if(ImageUtil.sdcardIsAlready()){
					Bitmap bitmap = ImageUtil.getImageFromLocal(imagePath);
					if(bitmap!=null){
						holderView.iv_contentPic.setImageBitmap(bitmap);
						// Once a real bitmap is shown the background is cleared.
						holderView.iv_contentPic.setBackgroundDrawable(null);
					}else{
						imageDownloader.download(imageContentPicUrl, holderView.iv_contentPic,"f");
					}
				}else{
					imageDownloader.download(imageContentPicUrl, holderView.iv_contentPic,"f");
				} 
				holderView.iv_contentPic.setOnClickListener(new View.OnClickListener() {//弹出大图
					
					@Override
					public void onClick(View v) {
						show(pictureEntity);
					}
				});
			}else{
				holderView.iv_contentPic.setVisibility(View.GONE);
			}
		}else if(fragments.get(position).getDocument()!=null){
			final Document document = fragments.get(position).getDocument();
			String documentPicUrl = document.getDocumentShowPic();
			
			if(documentPicUrl!=null){
				holderView.iv_contentPic.setVisibility(View.VISIBLE);
				imagePath = Environment.getExternalStorageDirectory()+ contentpath+StoutUtils.getMD5(documentPicUrl);
				if(ImageUtil.sdcardIsAlready()){
					Bitmap bitmap = ImageUtil.getImageFromLocal(imagePath);
					if(bitmap!=null){
						holderView.iv_contentPic.setImageBitmap(bitmap);
						holderView.iv_contentPic.setBackgroundDrawable(null);
					}else{
						imageDownloader.download(documentPicUrl, holderView.iv_contentPic,"f");
					}
				}else{
					imageDownloader.download(documentPicUrl, holderView.iv_contentPic,"f");
				} 
				
				final String docType = document.getDocType();
				final String documentStr =document.getDocument();
				// rar and zip previews are shown but not clickable; any other type saves and opens
				// the document on tap.
				if(docType.equals("rar")||docType.equals("zip")){
					holderView.iv_contentPic.setClickable(false);
				}else{
					holderView.iv_contentPic.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// The dialog's content is replaced by progressdialog_def, sized to the
							// progressdialogwidth dimension and 120 pixels high.
							pd.show();
							LayoutInflater lay = LayoutInflater.from(context);
							ViewGroup.LayoutParams params = new ViewGroup.LayoutParams((int) context.getResources().getDimension(R.dimen.progressdialogwidth),120);
							View contentview = lay.inflate(R.layout.progressdialog_def, null);
							TextView tv = (TextView) contentview.findViewById(R.id.progressMessageTextId);
							tv.setText("正在加载文档...");
							pd.setContentView(contentview,params);
							// Documents are saved under path, the same folder as avatars, not
							// contentpath.
							savefile(documentStr,(Environment.getExternalStorageDirectory()+path));
						}
					});
				}
			}else{
				holderView.iv_contentPic.setVisibility(View.GONE);
			}
		}else {
			holderView.iv_contentPic.setVisibility(View.GONE);
		}
		
		// An embedded entity is drawn inside ln_subContent; without one the whole sub block is
		// hidden.
		if(fragments.get(position).getEntity()!=null){
			final PersonalMyFragmentEntity entity = fragments.get(position).getEntity();
			holderView.ln_subContent.setVisibility(View.VISIBLE);
			holderView.tv_subContent.setText(entity.getUserName()+":"+entity.getFragmentNote());
			// The sub text is userName + ":" + fragmentNote, and this string is both linked by
			// DealStringUtil and scanned for emoticons.
			String subcontent = entity.getUserName()+":"+entity.getFragmentNote();
			SpannableStringBuilder styles = new DealStringUtil(context, allUserNames, atUsers, PersonalCenterActivity .class,subcontent,holderView.tv_subContent).dealWeiboString(true);//处理文本内容
			holderView.tv_subContent.setText(styles);
			holderView.tv_subContent.setTag(position);
			holderView.tv_subContent.setOnClickListener(new SkipClickListener(activity, entity, holderView.homeLinearLayout));
			EmotionUtil emotionUtils = new EmotionUtil(emotions, dataHelper,context, false);
			emotionUtils.setText2Emotion(styles, handler, subcontent, position, holderView.tv_subContent);
			// In the sub-content a document is checked before pictures, the reverse of the main
			// entry's order.
			if(entity.getDocument()!=null){
				// A document without a preview picture shows none, as in the main entry.
				holderView.iv_subContentPic.setVisibility(entity.getDocument().getDocumentShowPic()!=null?View.VISIBLE:View.GONE);
				String documentPicUrl = entity.getDocument().getDocumentShowPic();
				imagePath = Environment.getExternalStorageDirectory()+ contentpath+StoutUtils.getMD5(documentPicUrl);
				if(ImageUtil.sdcardIsAlready()){
					Bitmap bitmap = ImageUtil.getImageFromLocal(imagePath);
					if(bitmap!=null){
						holderView.iv_subContentPic.setImageBitmap(bitmap);
						holderView.iv_subContentPic.setBackgroundDrawable(null);
					}else{
						imageDownloader.download(documentPicUrl, holderView.iv_subContentPic,"f");
					}
				}else{
					imageDownloader.download(documentPicUrl, holderView.iv_subContentPic,"f");
				}
				
				final String docType = entity.getDocument().getDocType();
				final String document =entity.getDocument().getDocument();
				// Same rule as the main entry: archive types get no tap action.
				if(docType.equals("rar")||docType.equals("zip")){
					// A recycled row must not keep the listener of an earlier entry's picture.
					holderView.iv_subContentPic.setOnClickListener(null);
					holderView.iv_subContentPic.setClickable(false);
				}else{
					holderView.iv_subContentPic.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							pd.setMessage("正在加载文档");
							pd.show();
							LayoutInflater lay = LayoutInflater.from(context);
							ViewGroup.LayoutParams params = new ViewGroup.LayoutParams((int) context.getResources().getDimension(R.dimen.progressdialogwidth),120);
							View contentview = lay.inflate(R.layout.progressdialog_def, null);
							TextView tv = (TextView) contentview.findViewById(R.id.progressMessageTextId);
							tv.setText("正在加载文档...");
							pd.setContentView(contentview,params);
							savefile(document,(Environment.getExternalStorageDirectory()+path));
						}
					});
				}
			}else if(entity.getPictures()!=null){
				String imageSubContentPicUrl = entity.getPictures().get(0).getSmallPic();
				if(imageSubContentPicUrl!=null){
					holderView.iv_subContentPic.setVisibility(View.VISIBLE);
					imagePath = Environment.getExternalStorageDirectory()+ contentpath+StoutUtils.getMD5(imageSubContentPicUrl);
					if(ImageUtil.sdcardIsAlready()){
						Bitmap bitmap = ImageUtil.getImageFromLocal(imagePath);
						if(bitmap!=null){
							holderView.iv_subContentPic.setImageBitmap(bitmap);
							holderView.iv_subContentPic.setBackgroundDrawable(null);
						}else{
							imageDownloader.download(imageSubContentPicUrl, holderView.iv_subContentPic,"f");
						}
					}else{
						imageDownloader.download(imageSubContentPicUrl, holderView.iv_subContentPic,"f");
					}
					holderView.iv_subContentPic.setOnClickListener(new View.OnClickListener() {//弹出大图
						
						@Override
						public void onClick(View v) {
							// The picture is looked up from fragments when tapped, not captured
							// while binding, so it reflects the list at click time.
							show(fragments.get(position).getEntity().getPictures().get(0));
						}
					});
				}else{
					holderView.iv_subContentPic.setVisibility(View.GONE);
				}
			}else{
				holderView.iv_subContentPic.setVisibility(View.GONE);
			}
		}else{
			holderView.ln_subContent.setVisibility(View.GONE);
		}
		holderView.tv_from.setText(fragments.get(position).getSource());
		holderView.tv_forward.setText(fragments.get(position).getFowardTimes());
		holderView.tv_comment.setText(fragments.get(position).getReplyTimes());
		String privateNotice = fragments.get(position).getPrivateNotice();
		// The badge is only touched when a notice exists; removeAllViews stops icons from piling
		// up on a recycled row, "Group" and "MySelf" each add one icon, and any other value just
		// makes the container visible.
		if(privateNotice!=null){
			holderView.iv_PrivateNotice.removeAllViews();
			if(privateNotice.equals("Group")){
				ImageView iv = new ImageView(context);
				iv.setImageResource(R.drawable.groupvisibl2x);
				holderView.iv_PrivateNotice.addView(iv);
			}else if(privateNotice.equals("MySelf")){
				ImageView iv = new ImageView(context);
				iv.setImageResource(R.drawable.myselfvisible2x);
				holderView.iv_PrivateNotice.addView(iv);
			}else{
				holderView.iv_PrivateNotice.setVisibility(View.VISIBLE);
			}
		}
		
		return convertView;
	}
	
	/**
	 * Passes the picture as a Parcelable under "pictureEntity"; FLAG_ACTIVITY_NEW_TASK lets this
	 * start from a context that may not be an Activity.
	 */
	protected void show(PictureEntity pictureEntity) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putParcelable("pictureEntity", pictureEntity);
		intent.putExtras(bundle);
		intent.setClass(context, ShowPhotoActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	/**
	 * Copies a document into path on a background thread, then on the calling thread dismisses pd
	 * and opens the saved file or reports the failure.
	 */
	public void savefile(final String document,final String path){
		// This Handler binds to the calling thread's Looper, the UI thread when called from a
		// click, and shadows the adapter's handler field; what 0 carries the saved path in obj and
		// what 1 means failure.
		final Handler handler = new Handler(){
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					pd.dismiss();
					String path = (String) msg.obj;
					// FileUtils.openFile returns null when no intent could be built, and a toast
					// is shown instead of starting an activity.
					Intent intent = FileUtils.openFile(path, context);
					if(intent!=null){
						context.startActivity(intent);
					}else{
						StoutUtils.showToast(context, "您未安装文档阅读软件");
					}
					break;
				case 1:
					pd.dismiss();
					StoutUtils.showToast(context, "加载文件失败");
					break;
				default:
					break;
				}
			};
		};
		new Thread(new Runnable() {
			public void run() {
				// A single pooled Message is sent on either branch, so the handler sees exactly
				// one result per call.
				Message message = Message.obtain();
				try {
					String savedPath = FileUtils.saveFileTocache(document, path );
					message.obj=savedPath;
					message.what=0;
					handler.sendMessage(message);
				} catch (Exception e) {
					e.printStackTrace();
					message.what=1;
					handler.sendMessage(message);
				}
			}
		}).start();
	}
}
