/*
 * Shows a list of message summaries, one row per entry, with the sender name, last time, message
 * text with emotions, and avatar. setMsgList supplies the entries, and getView binds each one to a
 * recycled or newly inflated row. Message text goes through EmotionUtil together with the shared
 * handler and strMaps, keyed by row position. The avatar is read from a cached file on external
 * storage when one can be decoded; otherwise ImageDownloader fetches it from its URL.
 */
package com.obbetix.tongshijian.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbetix.tongshijian.db.DataHelper;
import com.obbetix.tongshijian.domian.MsgEntity;
import com.obbetix.tongshijian.ui.R;
import com.obbetix.tongshijian.util.EmotionUtil;
import com.obbetix.tongshijian.util.ImageDownloader;
import com.obbetix.tongshijian.util.ImageUtil;
import com.obbetix.tongshijian.util.StoutUtils;
import com.obbetix.tongshijian.util.ThreadPoolManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MsgAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<MsgEntity> msgLists;
	private DataHelper dataHelper;
	/**
	 * Map supplied by the caller and passed on each setText2Emotion call, keyed by row position.
	 */
	private Map<Integer, Spannable> strMaps;
	private Handler handler;
	private EmotionUtil emotionUtil;
	private List<String> emotions;
	private String localPath;
	private ImageDownloader imageDownloader;
	ThreadPoolManager manager;
	
	/**
	 * Emotion keys are queried once here from expression_value_table and shared by every row bound
	 * later.
	 */
	public MsgAdapter(Context mContext, Handler handler,ThreadPoolManager manager,Map<Integer, Spannable> strMaps) {
		this.context = mContext;
		this.handler = handler;
		this.strMaps = strMaps;  
		this.manager = manager;
		dataHelper = DataHelper.getInstance(mContext);
		emotions = dataHelper.queryEmotionKey("expression_value_table");
		emotionUtil = new EmotionUtil(emotions, dataHelper, context,true);
		
		localPath=context.getResources().getString(R.string.temp);
		imageDownloader=new ImageDownloader(context);
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the adapter can be attached before setMsgList is called.
		return msgLists == null ? 0 : msgLists.size();
	}

	@Override
	public MsgEntity getItem(int position) {
		return msgLists.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an id refers to a different entry once the list changes.
		return position;
	}
	
	  @Override
	 public View getView(int position, View convertView, ViewGroup parent) {
		// Only a newly inflated row gets the fixed height from fansitemdip and an empty holder;
		// the holder's views are looked up again below on every call.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.msg_item, null);
			int height=context.getResources().getDimensionPixelSize(R.dimen.fansitemdip);
			convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,height));
			MsgViewHold msgView = new MsgViewHold();
			convertView.setTag(msgView);
		}

		MsgViewHold msgView = (MsgViewHold) convertView.getTag();
		msgView.nameText = (TextView) convertView.findViewById(R.id.msgTextUseNameId);
		msgView.timeText = (TextView) convertView.findViewById(R.id.msgTextTimeId);
		msgView.contentText = (TextView) convertView.findViewById(R.id.msgTextContentId);
		msgView.msgImg = (ImageView) convertView.findViewById(R.id.msgImgId);
		MsgEntity entity = getItem(position);

		String imageUrl = entity.getHeadPhoto();
		msgView.nameText.setText(entity.getUserName());
		msgView.timeText.setText(entity.getLastTime());
		TextView contentText = msgView.contentText;
		// The text view is tagged with the same position that setText2Emotion receives.
		contentText.setTag(position); 
		emotionUtil.setText2Emotion(entity.getMessage(), handler, position,contentText,strMaps);
		// A recycled row must not keep the previous user's avatar.
		msgView.msgImg.setImageResource(R.drawable.avatar);
		// A null or empty URL leaves the default avatar in place.
		if(imageUrl != null && !"".equals(imageUrl)){
			// The cache file name is the MD5 of the URL, under the external storage directory plus
			// the temp string resource, so each URL maps to one file.
			String imagePath = Environment.getExternalStorageDirectory()+localPath + StoutUtils.getMD5(imageUrl);
			if(ImageUtil.sdcardIsAlready()){
				Bitmap bitmap=ImageUtil.getImageFromLocal(imagePath);
				if(bitmap != null){
					msgView.msgImg.setImageBitmap(ImageUtil.GetRoundedCornerBitmap(bitmap, 6));
				}else{
					// When no cached file decodes, or storage is not ready, the image is
					// downloaded into the row's ImageView instead.
					imageDownloader.download(imageUrl, msgView.msgImg,"true");
				}
			}else{
				imageDownloader.download(imageUrl, msgView.msgImg,"true");
			}
		}
		return convertView;
	}

	/**
	 * Stores the caller's list reference without calling notifyDataSetChanged, so the caller must
	 * trigger the refresh.
	 */
	public void setMsgList(ArrayList<MsgEntity> msgLists) {
		this.msgLists = msgLists;
	}

	class MsgViewHold {
		public TextView nameText;
		public TextView timeText;
		public TextView contentText;
		public ImageView msgImg;
	}
}
