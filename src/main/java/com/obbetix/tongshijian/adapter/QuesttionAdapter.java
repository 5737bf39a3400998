/*
 * Lists answers to the user's questions, with each row from answers_item showing avatar, name,
 * time, note and reply count. When constructed with isFromDocument true, an extra icon shows a
 * drawable chosen from the entity's document extension. The rows are null until setQuestList is
 * called, and getCount reports zero until then. Avatars come from the external-storage cache,
 * where each file is named by the MD5 of its URL under the temp subpath, or from ImageDownloader
 * when that file is missing or storage is not ready.
 */
package com.obbetix.tongshijian.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbetix.tongshijian.domian.PersonalMyFragmentEntity;
import com.obbetix.tongshijian.ui.R;
import com.obbetix.tongshijian.util.ImageDownloader;
import com.obbetix.tongshijian.util.ImageUtil;
import com.obbetix.tongshijian.util.StoutUtils;
import com.obbetix.tongshijian.util.ThreadPoolManager;

import java.util.List;

/**
 * 从我的提问中查看答案的界面
 * 
 */
public class QuesttionAdapter extends BaseAdapter {

	// 上下文环境
	private Context mContext;
	// sd卡路径
	private String localPath;
	// 填充布局
	private LayoutInflater inflater;
	// 数据
	private List<PersonalMyFragmentEntity> questionEntities;
	// 主线程
	private Handler handler;
	// 图片下载
	private ImageDownloader imageDownloader;
	// 用于进行线程池的开辟
	private ThreadPoolManager manager;
	/**
	 * Decides whether refresh2selectDoctype sets the document-type icon at all.
	 */
	private boolean isFromDocument;

	/**
	 * 构造方法
	 * 
	 * @param mContext
	 *            上下文的环境
	 */
	public QuesttionAdapter(Context mContext, Handler handler,
			boolean isFromDocument) {
		this.mContext = mContext;
		this.handler = handler;
		this.isFromDocument = isFromDocument;
		// 获取布局填充器
		inflater = LayoutInflater.from(this.mContext);
		imageDownloader = new ImageDownloader(mContext);
		// 获取线程池的单例对象
		manager = ThreadPoolManager.getInstance();
		localPath = mContext.getResources().getString(R.string.temp);
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so nothing is drawn before setQuestList.
		return questionEntities == null ? 0 : questionEntities.size();
	}

	@Override
	public PersonalMyFragmentEntity getItem(int position) {
		return questionEntities.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 设置数据
	 * 
	 * @param entitieLists
	 */
	public void setQuestList(List<PersonalMyFragmentEntity> entitieLists) {
		// Keeps the given reference rather than a copy and does not notify the adapter, so the
		// caller must refresh the list.
		this.questionEntities = entitieLists;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.answers_item, null);
		}
		// A new holder is filled on every call and is not stored on the view, so each lookup runs
		// again for every row.
		QuestViewHolder holder = new QuestViewHolder();

		holder.userImg = (ImageView) convertView
				.findViewById(R.id.answerImgId);
		holder.userNameText = (TextView) convertView
				.findViewById(R.id.answerTextUseNameId);
		holder.timeText = (TextView) convertView
				.findViewById(R.id.answerTextTimeId);
		holder.contentText = (TextView) convertView
				.findViewById(R.id.answerTextContentId);
		holder.countText = (TextView) convertView
				.findViewById(R.id.answerTextCountId);
		holder.docImg = (ImageView) convertView
				.findViewById(R.id.documentImgId);

		PersonalMyFragmentEntity entity = getItem(position);

		holder.userNameText.setText(entity.getUserName());
		holder.timeText.setText(entity.getTime());
		holder.contentText.setText(entity.getFragmentNote());
		holder.countText.setText(entity.getReplyTimes());
		refresh2selectDoctype(holder, entity);

		// The cache path is built before the storage check, from the MD5 of the avatar URL.
		String imageUrl = entity.getUserPicture();
		String imagePath = Environment.getExternalStorageDirectory() + localPath
				+ StoutUtils.getMD5(imageUrl);
		// A recycled row must not keep the previous user's avatar.
		holder.userImg.setImageResource(R.drawable.avatar);
		// A cached bitmap is shown with corner radius 6; a missing file or unready storage sends
		// the URL to the downloader with "true".
		if (ImageUtil.sdcardIsAlready()) {
			Bitmap bitmap = ImageUtil.getImageFromLocal(imagePath);
			if (bitmap != null) {
				holder.userImg.setImageBitmap(ImageUtil
						.GetRoundedCornerBitmap(bitmap, 6f));
			} else {
				imageDownloader.download(imageUrl, holder.userImg, "true");
			}
		} else {
			imageDownloader.download(imageUrl, holder.userImg, "true");
		}
		return convertView;
	}

	/**
	 * 根据服务器存放路径的情况进行显示文档类型的图片
	 * 
	 * @param holder
	 * @param entity
	 */
	private void refresh2selectDoctype(QuestViewHolder holder,
			PersonalMyFragmentEntity entity) {
		// When isFromDocument is false, the icon's visibility is left as the layout sets it.
		if (isFromDocument) {
			holder.docImg.setVisibility(View.VISIBLE);
			String docType = entity.getDocType();
			// doc and docx map to word, pdf and pdfx to pdf, xls and xlsx to xls, ppt and pptx to
			// ppt, and both the rar and zip pairs to the zip drawable; an unmatched type sets no
			// image.
			if ("docx".equals(docType) || "doc".equals(docType)) {
				holder.docImg.setImageResource(R.drawable.word);
			} else if ("pdf".equals(docType) || "pdfx".equals(docType)) {
				holder.docImg.setImageResource(R.drawable.pdf);
			} else if ("xls".equals(docType) || "xlsx".equals(docType)) {
				holder.docImg.setImageResource(R.drawable.xls);
			} else if ("ppt".equals(docType) || "pptx".equals(docType)) {
				holder.docImg.setImageResource(R.drawable.ppt);
			} else if ("rar".equals(docType) || "rarx".equals(docType)) {
				holder.docImg.setImageResource(R.drawable.zip);
			} else if ("zip".equals(docType) || "zipx".equals(docType)) {
				holder.docImg.setImageResource(R.drawable.zip);
			}

		}
	}

	/**
	 * 内部类,以便获取到具体条目布局
	 * 
	 */
	class QuestViewHolder {
		ImageView userImg;
		TextView userNameText;
		TextView timeText;
		TextView contentText;
		TextView countText;
		ImageView docImg;
	}

}
