/*
 * Shows one conversation's messages, with a tap-to-delete flow. Every row inflates one layout
 * holding both a right and a left bubble; getView hides both, then shows the right one when the
 * sender name equals a fixed literal and the left one otherwise. Tapping a bubble that has a
 * message id hides the keyboard and the emotion panel, checks the network and opens a popup with
 * ok and cancel. Ok shows the row's progress bar and queues the delete request on the thread pool,
 * and the result is posted back through the handler, which removes the entry by id and shows a
 * toast. Avatar taps open PersonalCenterActivity for a user id.
 */
package com.obbetix.tongshijian.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.text.Spannable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obbetix.tongshijian.db.DataHelper;
import com.obbetix.tongshijian.domian.MsgDetailEntity;
import com.obbetix.tongshijian.ui.PersonalCenterActivity;
import com.obbetix.tongshijian.ui.R;
import com.obbetix.tongshijian.util.EmotionUtil;
import com.obbetix.tongshijian.util.HttpUtil;
import com.obbetix.tongshijian.util.ImageDownloader;
import com.obbetix.tongshijian.util.ImageLoader;
import com.obbetix.tongshijian.util.ImageUtil;
import com.obbetix.tongshijian.util.StoutUtils;
import com.obbetix.tongshijian.util.ThreadPoolManager;
import com.obbetix.tongshijian.util.UrlUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class MsgDetailAdapter extends BaseAdapter {
	
	/**
	 * The caller's own list, not a copy: a successful delete removes entries from it on the
	 * handler's thread.
	 */
	private List<MsgDetailEntity> msgLists;
	private LayoutInflater inflater;
	private Activity activiy;
	private String userId;
	private Map<Integer, Spannable> strMaps;
	private DataHelper dataHelper;
	private List<String> emotions;
	/**
	 * Receives the UI updates posted from pool threads, and is also passed to setText2Emotion.
	 */
	private Handler handler;
	/**
	 * May be null; when visible it is hidden as a bubble is tapped.
	 */
	private LinearLayout viewPageLayout;
	private boolean isSending;
	private ImageLoader syncImageLoader;
	/**
	 * Used only to keep the scroll position at the removed index after a delete.
	 */
	private ListView listView;
	/**
	 * Sent with every delete request; it stays null until setToken is called.
	 */
	private String token;
	private String content;

	
	EmotionUtil emotionUtil;
	private ThreadPoolManager executor;
	private String localPath;
	private ImageDownloader imageDownloader;


	/**
	 * Emotion keys are loaded once here, and the localPath and ImageDownloader built here serve
	 * every avatar load.
	 */
	public MsgDetailAdapter(Activity activiy,Handler handler,ThreadPoolManager manager, ListView listView,LinearLayout viewPageLayout,Map<Integer, Spannable> strMaps) {
		this.activiy = activiy;
		this.handler = handler;
		this.listView = listView;
		this.viewPageLayout = viewPageLayout;
		inflater = LayoutInflater.from(activiy);
		this.strMaps = strMaps;
		
		dataHelper = DataHelper.getInstance(activiy);
		emotions = dataHelper.queryEmotionKey("expression_value_table");
		emotionUtil = new EmotionUtil(emotions, dataHelper, activiy, true);
		this.executor = manager;
		localPath=activiy.getResources().getString(R.string.temp);
		imageDownloader=new ImageDownloader(activiy);
	}

	@Override
	public int getCount() {
		return msgLists == null ? 0 : msgLists.size();
	}


	@Override
	public MsgDetailEntity getItem(int position) {
		return msgLists.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		
		// Views are looked up only when a row is inflated; recycled rows take them from the holder
		// tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.msg_detial_left, null);
			
			holder = new ViewHolder();
			
			holder.rightImg =(ImageView) convertView.findViewById(R.id.msgDetailRightImgId);
			holder.sendingRightImg = (ImageView) convertView.findViewById(R.id.msgSendRightImgId);
			holder.sendingRightBar = (ProgressBar) convertView.findViewById(R.id.progressRightAnimaId);
			holder.rightLayout = (RelativeLayout) convertView.findViewById(R.id.msgrightlayoutId);
			holder.rightContentText = (TextView) convertView.findViewById(R.id.msgDetailRightContentId);
			holder.rightTimeText = (TextView) convertView.findViewById(R.id.msgDetailRightTimeId);
			
			holder.leftLayout = (RelativeLayout) convertView.findViewById(R.id.msgLeftlayoutId);
			holder.sendingLeftImg = (ImageView) convertView.findViewById(R.id.msgSendLeftImgId);
			holder.sendingLeftBar = (ProgressBar) convertView.findViewById(R.id.progressLeftAnimaId);
			holder.leftImg =(ImageView) convertView.findViewById(R.id.msgDetailLeftImgId);
			holder.leftContentText = (TextView) convertView.findViewById(R.id.msgDetailLeftContentId);
			holder.leftTimeText = (TextView) convertView.findViewById(R.id.msgDetailLeftTimeId);
			
			convertView.setTag(holder);	
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Both sides are hidden first so a recycled row shows only the side for the current entry.
		holder.rightLayout.setVisibility(View.GONE);
		holder.leftLayout.setVisibility(View.GONE);

		MsgDetailEntity entity = getItem(position);

		// A null entry leaves both sides hidden, giving a blank row.
		if(entity!=null){
			String usename = entity.getSendUserName();
			// Messages sent by the current user are shown on the right
			if(usename.equals("\u6211")){
				holder.rightLayout.setVisibility(View.VISIBLE);
				
				// The right avatar opens the profile of the entry's own sender id.
				String sendUserId=entity.getSendUerId();
				holder.rightImg.setOnClickListener(new OnclickLister(sendUserId));
				
				String messageId = entity.getMessageId();
				if(messageId != null && !"".equals(messageId)){
					// This is registered as a plain click listener, so a single tap opens the
					// delete dialog. Only entries with a non-empty message id get one; a recycled
					// row drops the one of its earlier entry.
					holder.rightLayout.setOnClickListener(new OnLongClickLister(position,messageId,holder.rightLayout,holder.sendingRightBar));
				}else{
					holder.rightLayout.setOnClickListener(null);
				}
				holder.rightContentText = (TextView) convertView.findViewById(R.id.msgDetailRightContentId);
				holder.rightTimeText = (TextView) convertView.findViewById(R.id.msgDetailRightTimeId);
				convertView.setPadding(5, 15, 5, 15);
				TextView contentText = holder.rightContentText;
				// The text view is tagged with the same position that setText2Emotion receives.
				contentText.setTag(position); 
				emotionUtil.setText2Emotion(entity.getMessage(), handler, position,contentText,strMaps);
				holder.rightTimeText.setText(entity.getAddTime());
				
				ImageView rightImg=holder.rightImg;
				// Resetting to the default avatar first keeps a recycled row from showing the
				// previous entry's picture while the new one loads.
				rightImg.setImageResource(R.drawable.avatar);
				String rightUrl=entity.getSendHeadPhoto();
				if(rightUrl != null && !"".equals(rightUrl)){
					// The cache file name is the MD5 of the avatar URL under external storage plus
					// the temp resource, and a failed decode or unready storage falls back to
					// downloading.
					String imagePath = Environment.getExternalStorageDirectory()+localPath + StoutUtils.getMD5(rightUrl);
					if(ImageUtil.sdcardIsAlready()){
						Bitmap bitmap=ImageUtil.getImageFromLocal(imagePath);
						if(bitmap != null){
							rightImg.setImageBitmap(ImageUtil.GetRoundedCornerBitmap(bitmap, 6));
						}else{
							imageDownloader.download(rightUrl, rightImg,"true");
						}
					}else{
						imageDownloader.download(rightUrl, rightImg,"true");
					}
				}
				
			}else{
				holder.leftLayout.setVisibility(View.VISIBLE);
				String messageId = entity.getMessageId();
				if(messageId != null && !"".equals(messageId)){
					holder.leftLayout.setOnClickListener(new OnLongClickLister(position,messageId,holder.leftLayout,holder.sendingLeftBar));
				}else{
					holder.leftLayout.setOnClickListener(null);
				}
				// Unlike the right side, the left avatar uses the adapter's userId from setUserId,
				// not an id from the entry; if that was never set, tapping shows the errorparam
				// toast.
				holder.leftImg.setOnClickListener(new OnclickLister(userId));

				convertView.setPadding(5, 15, 5, 15);
				
				TextView  contentText = holder.leftContentText;
				contentText.setTag(position); 
				emotionUtil.setText2Emotion(entity.getMessage(), handler, position,contentText,strMaps);
				
				holder.leftTimeText.setText(entity.getAddTime());
				ImageView leftImg=holder.leftImg;
				
				String leftUrl=entity.getSendHeadPhoto();
				leftImg.setImageResource(R.drawable.avatar);
				if(leftUrl != null && !"".equals(leftUrl)){
					String imagePath = Environment.getExternalStorageDirectory()+localPath + StoutUtils.getMD5(leftUrl);
					if(ImageUtil.sdcardIsAlready()){
						Bitmap bitmap=ImageUtil.getImageFromLocal(imagePath);
						if(bitmap != null){
							leftImg.setImageBitmap(ImageUtil.GetRoundedCornerBitmap(bitmap, 6));
						}else{
							imageDownloader.download(leftUrl, leftImg,"true");
						}
					}else{
						imageDownloader.download(leftUrl, leftImg,"true");
					}
				}
			}
		}
		return convertView;
	}

	
	/**
	 * Captures the position, message id, bubble layout and progress bar at bind time for use when
	 * the dialog is confirmed.
	 */
	class OnLongClickLister implements View.OnClickListener{
		String messageId;
		int position;
		ProgressBar sendingBar;
		RelativeLayout messageLayout;
		
		public OnLongClickLister(int position,String messageId,RelativeLayout messageLayout,ProgressBar sendingBar) {
			this.messageId = messageId;
			this.position = position;
			this.sendingBar = sendingBar;
			this.messageLayout = messageLayout;
		}
		@Override
		public void onClick(View v) {
			// Only the two bubble layout ids act; a click on any other view does nothing.
			switch (v.getId()) {
			case R.id.msgrightlayoutId:
			case R.id.msgLeftlayoutId:
				InputMethodManager imm = (InputMethodManager) activiy.getSystemService(Context.INPUT_METHOD_SERVICE);
				if(imm.isActive()){
					imm.hideSoftInputFromWindow(messageLayout.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				if(viewPageLayout != null && viewPageLayout.getVisibility() == View.VISIBLE ){
					viewPageLayout.setVisibility(View.GONE);
				}
				invoke2DeleteMsg(position, messageId, sendingBar,messageLayout);
				break;
			}
		}
	}
	
	/**
	 * Runs on the handler's thread. On success it looks the entry up by id; for example, with ids
	 * a, b and c, deleting b removes index 1 and selects index 1, which now shows c. An id no
	 * longer in the list removes nothing, but the bar and toast still update.
	 */
	private void refreshVisiable(final String messageId ,final ProgressBar sendingBar,final int progresbarVisiable,final RelativeLayout messageLayout,final int deleteVisable,final int toastRes,final boolean isCanRefresh) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if(isCanRefresh){
					// The entry is found by its message id now, as an earlier delete or a load
					// may have moved it since the row was bound; setSelection keeps the list at
					// that index.
					for(int i = 0; i < msgLists.size(); i++){
						if(messageId.equals(msgLists.get(i).getMessageId())){
							msgLists.remove(i);
							notifyDataSetInvalidated();
							listView.setSelection(i);
							break;
						}
					}
				}
				// The progress bar is reset and the toast is shown on success and on failure
				// alike.
				sendingBar.setVisibility(progresbarVisiable);
				StoutUtils.showToast(activiy, toastRes);
			}
		});
	}

	/**
	 * Without a network the dialog is never shown; only the checknetstate toast appears.
	 */
	private void invoke2DeleteMsg(int position,String messageId,ProgressBar sendingBar,RelativeLayout messageLayout) {
		boolean isNetFlag = HttpUtil.checkReqestNetworkState(activiy);
		if(isNetFlag){
			createDialog(position, messageId, sendingBar,messageLayout);
		}else{
			StoutUtils.showToast(activiy,R.string.checknetstate);
		}
	}
	
	/**
	 * The second inflated row view and the display width and height are passed to makePopupWindow
	 * along with the page_window_height dimension.
	 */
	private void createDialog(int position,String messageId,ProgressBar sendingBar,RelativeLayout messageLayout) {
       LayoutInflater layoutInflater = LayoutInflater.from(activiy);
       View dialogView = layoutInflater.inflate(R.layout.deletedialog, null);
       View view= layoutInflater.inflate(R.layout.msg_detial_left, null);
	   Display display = activiy.getWindowManager().getDefaultDisplay();
	   final int width = display.getWidth();
	   final int dialogPos = display.getHeight();
	   Resources res = activiy.getResources();
	   final int dialogHeight = res.getDimensionPixelSize(R.dimen.page_window_height);
	   final PopupWindow  window = StoutUtils.makePopupWindow(activiy, true, view, dialogView, width, dialogHeight, dialogPos);	
	   TextView titleText=(TextView) dialogView.findViewById(R.id.dialogTextTitleId);
	   titleText.setText(R.string.selectOperator);
	   
	   TextView okView=(TextView) dialogView.findViewById(R.id.okId);
	   okView.setVisibility(View.VISIBLE); 
	   // Ok and cancel share one listener class; its onClick tells them apart by view id.
	   okView.setOnClickListener(new OnclickLister(position,messageId,window,sendingBar,messageLayout)); 
	   
	   TextView cancleView=(TextView) dialogView.findViewById(R.id.cancelId);
	   cancleView.setVisibility(View.VISIBLE); 
	   cancleView.setOnClickListener(new OnclickLister(position,messageId,window,sendingBar,messageLayout));
	}
	
	/**
	 * The one-argument constructor serves avatar taps, where param is a user id and window stays
	 * null; the five-argument one serves the dialog buttons, where param is a message id.
	 */
	class OnclickLister implements View.OnClickListener{
		
		String param;
		PopupWindow window;
		int position;
		ProgressBar sendingBar;
		RelativeLayout messageLayout;
		public OnclickLister(String param) {
			this.param = param;
		}
		public OnclickLister(int position,String param,PopupWindow win,ProgressBar sendingBar,RelativeLayout messageLayout) {
			this.param = param;
			this.window = win;
			this.position = position;
			this.sendingBar = sendingBar;
			this.messageLayout = messageLayout;
		}
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.okId:
					click2deleteContent(param,sendingBar,messageLayout);
					// The popup closes right after the task is queued, so the request runs while
					// only the progress bar shows it.
					window.dismiss();
					break;
				case R.id.cancelId:
					window.dismiss();
					break;
				case R.id.msgDetailLeftImgId:
					fowardActivity(param);
					break;
				case R.id.msgDetailRightImgId:
					fowardActivity(param);
					break;
			}
		}
		
		private void fowardActivity(String sendUserId){
			// A null or empty id shows the errorparam toast instead of starting the activity; the
			// id travels in the useId extra.
			if(sendUserId !=null && !"".equals(sendUserId)){
				Intent intent=new Intent();
		      	intent.setClass(activiy,PersonalCenterActivity.class);
		      	intent.putExtra("useId",sendUserId);
		      	activiy.startActivity(intent);
			}else{
				StoutUtils.showToast(activiy,R.string.errorparam);
			}
		}
		
		/**
		 * The bar is shown on the calling thread before queuing; the network call runs on the
		 * pool, and every outcome reports back through refreshVisiable.
		 */
		private void click2deleteContent(final String messageId,final ProgressBar sendingBar,final RelativeLayout messageLayout){
			sendingBar.setVisibility(View.VISIBLE);
			executor.addTask(new Runnable() {
				@Override
				public void run() {
						String msgContent=UrlUtils.getDeleteMessageUrlJson(messageId,token);
						try {
							// Any response that contains "success" anywhere counts as deleted; any
							// other response, or an IOException, keeps the entry and shows
							// deletefailure.
							if(HttpUtil.SendRequest(activiy,msgContent, "Message.aspx").indexOf("success") != -1){
								refreshVisiable(messageId,sendingBar,View.GONE,messageLayout,View.GONE,R.string.deletesuccess,true);
							}else{ 
								refreshVisiable(messageId,sendingBar,View.GONE,messageLayout,View.VISIBLE,R.string.deletefailure,false);
							}
						} catch (IOException e) {
							refreshVisiable(messageId,sendingBar,View.GONE,messageLayout,View.VISIBLE,R.string.deletefailure,false);
						}
				}
			});
		 }
	}
	
	/**
	 * Stores the caller's list reference without notifying, so the caller must refresh the list.
	 */
	public void setMsgList(List<MsgDetailEntity> msgLists) {
		this.msgLists = msgLists;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	public void setToken(String token) {
		this.token = token;
	}
	
	/**
	 * One holder covers both bubbles, because each row's layout contains both sides and getView
	 * picks one to show.
	 */
	class ViewHolder{
		public ImageView rightImg;
		public RelativeLayout rightLayout;
		public RelativeLayout leftLayout;
		public TextView rightContentText;
		public TextView rightTimeText;
		public TextView leftContentText;
		public ImageView leftImg;
		public TextView leftTimeText;
		public ImageView  sendingLeftImg;
		public ProgressBar sendingLeftBar;
		public ImageView  sendingRightImg;
		public ProgressBar sendingRightBar;
		
	}
	class ViewHolderRight{
		public ImageView rightImg;
		public RelativeLayout rightLayout;
		public TextView rightContentText;
		public TextView rightTimeText;
		public ImageView  sendingRightImg;
		public ProgressBar sendingRightBar;
	}
	
	class ViewHolderLeft{
		public RelativeLayout leftLayout;
		public TextView leftContentText;
		public ImageView leftImg;
		public TextView leftTimeText;
		public ImageView  sendingLeftImg;
		public ProgressBar sendingLeftBar;
	}
	
	

	
	public void setLoadingFlag(boolean isSending) {
		this.isSending = isSending;
	}
	
	public void setContent(String content) {
		this.content = content;
	}
}
