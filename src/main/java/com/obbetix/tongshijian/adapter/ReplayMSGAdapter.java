/*
 * Binds a list of ReplayMSG replies to message_listitem rows, each showing an avatar, user name,
 * time, content and the replied-to item. Rows reuse a ReplayHolderView kept in the row's tag. The
 * avatar is read from an external-storage file named by the MD5 of the photo URL, and
 * ImageDownloader fetches it when that file is absent. Both text fields are then passed to
 * EmotionUtil together with the caller's handler, the row position and the shared strMaps map. The
 * list shows nothing until setReplayMsg supplies data.
 */
package com.obbetix.tongshijian.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.text.Spannable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obbetix.tongshijian.db.DataHelper;
import com.obbetix.tongshijian.domian.ReplayMSG;
import com.obbetix.tongshijian.ui.R;
import com.obbetix.tongshijian.util.EmotionUtil;
import com.obbetix.tongshijian.util.ImageDownloader;
import com.obbetix.tongshijian.util.ImageUtil;
import com.obbetix.tongshijian.util.StoutUtils;
import com.obbetix.tongshijian.widget.PersonalInfoListView;

import java.util.List;
import java.util.Map;

public class ReplayMSGAdapter extends BaseAdapter {
	/**
	 * Stays null until setReplayMsg is called, which is why getCount guards against null.
	 */
	private List<ReplayMSG> replayMsg;
	private PersonalInfoListView replayMsglv;
	private ImageDownloader imageDownloader;
	private Context context;
	private Handler handler;
	private List<String> emotions;
	/**
	 * Owned by the caller and handed to every setText2Emotion call; getView clears it between a
	 * row's two text fields.
	 */
	private Map<Integer, Spannable> strMaps;
	private DataHelper dataHelper;
	private EmotionUtil emotionUtil;
	public ReplayMSGAdapter(Context context,PersonalInfoListView replayMsglv,Handler handler,Map<Integer, Spannable> strMaps) {
		super();
		this.context = context;
		this.replayMsglv = replayMsglv;
		imageDownloader = new ImageDownloader(context);
		this.handler=handler;
		this.strMaps=strMaps;
		dataHelper=DataHelper.getInstance(context);
		// emotions and emotionUtil are filled here on the calling thread, so getView can use
		// emotionUtil from the first bind.
		emotions=dataHelper.queryEmotionKey("expression_value_table");
		emotionUtil=new EmotionUtil(emotions, dataHelper, context, true);
	}
	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public List<ReplayMSG> getReplayMsg() {
		return replayMsg;
	}

	public void setReplayMsg(List<ReplayMSG> replayMsg) {
		this.replayMsg = replayMsg;
	}

	public ImageDownloader getImageDownloader() {
		return imageDownloader;
	}

	public void setImageDownloader(ImageDownloader imageDownloader) {
		this.imageDownloader = imageDownloader;
	}

	public ListView getFragmentslv() {
		return replayMsglv;
	}

	public void setFragmentslv(PersonalInfoListView fragmentslv) {
		this.replayMsglv = fragmentslv;
	}


	@Override
	public int getCount() {
		// A null list counts as empty, so the ListView can be attached before any data arrives.
		return replayMsg == null ? 0 : replayMsg.size();
	}

	@Override
	public Object getItem(int position) {
		return replayMsg.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids carry no meaning across data changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ReplayHolderView holderView;
		// A recycled row already carries its holder in the tag, so the findViewById lookups run
		// only when a row is first inflated.
		if (convertView != null) {
			holderView = (ReplayHolderView) convertView.getTag();
		} else {
			convertView = View.inflate(context, R.layout.message_listitem, null);
			holderView = new ReplayHolderView();
			holderView.iv_userPic = (ImageView) convertView
					.findViewById(R.id.iv_user);
			holderView.tv_userName = (TextView) convertView
					.findViewById(R.id.tv_username);
			
			holderView.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			holderView.tv_userContent = (TextView) convertView.findViewById(R.id.tvItemContent);
			holderView.tv_subContent = (TextView) convertView.findViewById(R.id.tvItemSubContent);
			convertView.setTag(holderView);
		}
		String imageUrl = replayMsg.get(position).getHeadPhoto();
		String path=context.getResources().getString(R.string.temp);
		// Because the file name is the MD5 of the URL, the same photo URL always maps to the same
		// cached file under the temp folder, whichever row shows it.
		String imagePath=Environment.getExternalStorageDirectory()+path+StoutUtils.getMD5(imageUrl);
		// A recycled row must not keep the previous user's avatar.
		holderView.iv_userPic.setImageResource(R.drawable.avatar);
		// With no usable SD card, neither the cache nor the downloader is touched and the default
		// avatar set just above stays.
		if(ImageUtil.sdcardIsAlready()){
			Bitmap bitmap =ImageUtil.getImageFromLocal(imagePath);
			if(bitmap!=null){
				// A cache hit is drawn with corners rounded at radius 6 and needs no network.
				holderView.iv_userPic.setImageBitmap(ImageUtil.GetRoundedCornerBitmap(bitmap, 6));
			}else{
				// On a cache miss the downloader is given the row's ImageView so it can fill it
				// later.
				imageDownloader.download(imageUrl, holderView.iv_userPic, "true");
			}
		}
		holderView.tv_userName.setText(replayMsg.get(position).getUserName());
		
		holderView.tv_time.setText(replayMsg.get(position).getTime());
		holderView.tv_userContent.setText(replayMsg.get(position).getContent());
		holderView.tv_subContent.setText(replayMsg.get(position).getReplyItem());
		// Each text view is tagged with the position just before the matching setText2Emotion
		// call, which receives the same position.
		holderView.tv_userContent.setTag(position);
		
		emotionUtil.setText2Emotion(replayMsg.get(position).getContent(), handler, position, holderView.tv_userContent, strMaps);
		holderView.tv_subContent.setTag(position);
		// Emptied between the content and the reply text, so the second setText2Emotion call
		// starts with an empty map.
		strMaps.clear();
		emotionUtil.setText2Emotion(replayMsg.get(position).getReplyItem(), handler, position, holderView.tv_subContent, strMaps);
		return convertView;
	}

}
