/*
 * Binds a list of PersonalMyFragmentEntity posts to rows of personal_info_item, filling in name,
 * time, text, source and counts, and optionally a forwarded post under them. Each picture slot
 * first looks for a bitmap cached on external storage, at a path built from a resource subfolder
 * plus the MD5 of the URL, and otherwise hands the URL to ImageDownloader. Post text is turned
 * into spans by DealStringUtil using the @-user lists, then passed to EmotionUtil along with the
 * shared Handler and the row position. The @-user lists stay null until setFraglist supplies them
 * together with the rows.
 */
package com.obbetix.tongshijian.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.obbetix.tongshijian.domian.PersonalMyFragmentEntity;
import com.obbetix.tongshijian.domian.PictureEntity;
import com.obbetix.tongshijian.ui.PersonalCenterActivity;
import com.obbetix.tongshijian.ui.R;
import com.obbetix.tongshijian.util.DealStringUtil;
import com.obbetix.tongshijian.util.EmotionUtil;
import com.obbetix.tongshijian.util.ImageDownloader;
import com.obbetix.tongshijian.util.ImageUtil;
import com.obbetix.tongshijian.util.StoutUtils;
import com.obbetix.tongshijian.util.ThreadPoolManager;
import com.obbetix.tongshijian.widget.OnExtraToucherLister;
import com.obbetix.tongshijian.widget.OnToucherLister;
import com.obbetix.tongshijian.widget.PubImgListener;
import com.obbetix.tongshijian.widget.SkipClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义adapter
 * 
 */
public class MyFragmentsAdapter extends BaseAdapter {
	private Activity activity;
	/**
	 * Backing rows; the constructor sets them and setFraglist can replace the whole list later.
	 */
	private ArrayList<PersonalMyFragmentEntity> fragEntitys;
	private LayoutInflater inflater;
	private Handler handler;
	/**
	 * When false, the avatar keeps its placeholder, while content and forwarded pictures are still
	 * loaded.
	 */
	private boolean isCanLoadImg;
	private DataHelper dataHelper;
	private ThreadPoolManager manager;
	/**
	 * Subfolder string for cached avatar files, joined directly after the external storage root.
	 */
	private String localPath;
	/**
	 * Subfolder string for cached content pictures, kept apart from the avatar cache.
	 */
	private String contentPath;
	private List<String> emotions;
	private EmotionUtil emotionUtil;
	private ArrayList<String> allUserNames;
	private ArrayList<AllUserEntity> atusers;
	private ImageDownloader imageDownloader;

	/**
	 * Emotion keys are read once from "expression_value_table", so all rows share one EmotionUtil.
	 * localPath and contentPath are resource-string subpaths under external storage, for avatars
	 * and for content pictures.
	 */
	public MyFragmentsAdapter(Activity activity, Handler handler,
			boolean isCanLoadImg, ListView listView,
			ArrayList<PersonalMyFragmentEntity> fragList) {
		this.activity = activity;
		this.handler = handler;
		this.fragEntitys = fragList;
		this.isCanLoadImg = isCanLoadImg;
		inflater = LayoutInflater.from(activity);
		dataHelper = DataHelper.getInstance(activity);
		manager = ThreadPoolManager.getInstance();
		emotions = dataHelper.queryEmotionKey("expression_value_table");
		emotionUtil = new EmotionUtil(emotions, dataHelper, activity, false);
		localPath = activity.getResources().getString(R.string.temp);
		contentPath = activity.getResources().getString(R.string.contenttemp);
		imageDownloader = new ImageDownloader(activity);
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the ListView asks for no rows rather than failing on
		// size().
		return fragEntitys == null ? 0 : fragEntitys.size();
	}

	@Override
	public PersonalMyFragmentEntity getItem(int position) {
		// Relies on position staying below getCount(); no range check is done here.
		return fragEntitys.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position, so ids move whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getConvertView(position, convertView);
	}

	/**
	 * Views are looked up with findViewById on every call instead of being kept in a holder. Each
	 * optional part (avatar image, own picture, forward box, forward picture) is reset before this
	 * entity decides it, so a recycled view does not show another post's extras.
	 */
	private View getConvertView(int position, View convertView) {
		if (convertView == null) {
			// Inflated with no parent; a recycled convertView is reused as it is.
			convertView = inflater.inflate(R.layout.personal_info_item, null);
		}
		// 点击的整个item的布局
		LinearLayout convertLayout = (LinearLayout) convertView
				.findViewById(R.id.fragmentItemtLayoutId);
		// 修改textview作为滑动的布局
		LinearLayout contentLayout = (LinearLayout) convertView
				.findViewById(R.id.fragmentContentLayoutId);
		// 名字
		TextView nameTxtView = (TextView) convertView
				.findViewById(R.id.nameTextId);
		// 日期
		TextView timeText = (TextView) convertView
				.findViewById(R.id.timeTextId);
		// 内容
		TextView contentText = (TextView) convertView
				.findViewById(R.id.contentTextId);
		// 添加点击正文超链接时设置tag值,供后续定位使用
		contentText.setTag(position);
		// 来源
		TextView webText = (TextView) convertView.findViewById(R.id.webTextId);
		// 转发
		TextView fowardText = (TextView) convertView
				.findViewById(R.id.showTranspondId);
		// 评论
		TextView commentText = (TextView) convertView
				.findViewById(R.id.commentNumId);
		// 转发内容
		TextView showText = (TextView) convertView
				.findViewById(R.id.showMoreTextId);
		// 添加点击转发正文超链接时设置tag值,供后续定位使用
		showText.setTag(position);

		// 内容图片
		FrameLayout contentImgLayout = (FrameLayout) convertView
				.findViewById(R.id.fragContentImgLayoutId);

		// 用户名字，关注状态，时间的条状
		RelativeLayout nameAndTimeLayout = (RelativeLayout) convertView
				.findViewById(R.id.nameAndTimeLayoutId);
		// 来自，回复，转发的条状图
		LinearLayout fromLayout = (LinearLayout) convertView
				.findViewById(R.id.fromLaoutId);
		// 转发回复按钮的布局
		LinearLayout transBtmLayout = (LinearLayout) convertView
				.findViewById(R.id.layoutTranspondId);

		// Each non-text area of the row gets its own OnExtraToucherLister that receives the same
		// three views: the whole item, the content layout and the text view.
		contentImgLayout.setOnTouchListener(new OnExtraToucherLister(
				convertLayout, contentLayout, contentText));
		nameAndTimeLayout.setOnTouchListener(new OnExtraToucherLister(
				convertLayout, contentLayout, contentText));
		fromLayout.setOnTouchListener(new OnExtraToucherLister(convertLayout,
				contentLayout, contentText));
		transBtmLayout.setOnTouchListener(new OnExtraToucherLister(
				convertLayout, contentLayout, contentText));
		// 用户头像
		ImageView userImg = (ImageView) convertView
				.findViewById(R.id.userImgId);
		// 转发的整个布局
		LinearLayout showLayout = (LinearLayout) convertView
				.findViewById(R.id.showMoreLayoutId);
		showLayout.setOnTouchListener(new OnExtraToucherLister(convertLayout,
				contentLayout, contentText));
		// 发布图片
		ImageView pubImg = (ImageView) convertView
				.findViewById(R.id.contentImgId);
		// 转发显示的图片
		ImageView transImg = (ImageView) convertView
				.findViewById(R.id.transmitItemImgId);

		// 获取当前条目的对象
		PersonalMyFragmentEntity entity = getItem(position);
		// The placeholder goes in first, so a recycled row never keeps the previous item's avatar.
		// The avatar is only loaded when image loading is allowed.
		userImg.setImageResource(R.drawable.avatar);
		if (isCanLoadImg) {
			userImg.setVisibility(View.VISIBLE);
			String imageUrl = entity.getUserPicture();
			// A null or empty avatar URL leaves the placeholder in place and starts no download.
			if (imageUrl != null && !"".equals(imageUrl)) {

				// Cache file path is the storage root, then localPath, then the MD5 hex of the
				// URL, so the same URL always maps to the same file.
				String imagePath = Environment.getExternalStorageDirectory()
						+ localPath + StoutUtils.getMD5(imageUrl);
				// When storage is not ready, no local lookup is tried and the avatar goes straight
				// to the downloader.
				if (ImageUtil.sdcardIsAlready()) {
					Bitmap bitmap = ImageUtil.getImageFromLocal(imagePath);
					if (bitmap != null) {
						// Cached avatars are drawn with rounded corners of radius 6 before
						// display.
						userImg.setImageBitmap(ImageUtil
								.GetRoundedCornerBitmap(bitmap, 6f));
					} else {
						// Avatars pass "true" as the third download argument, while content
						// pictures below pass "f".
						imageDownloader.download(imageUrl, userImg, "true");
					}
				} else {
					imageDownloader.download(imageUrl, userImg, "true");
				}
			}
		}

		// 网络图片请求
		ArrayList<PictureEntity> pictureEntitys = entity.getPictures();
		// Hidden first, so the picture only appears when this entity has a usable first picture.
		pubImg.setVisibility(View.GONE);
		if (pictureEntitys != null && pictureEntitys.size() > 0) {
			// Only the first picture of the list is ever shown in the row.
			PictureEntity pictureEntity = pictureEntitys.get(0);
			if (pictureEntity != null) {
				String smalUrl = pictureEntity.getSmallPic();
				if (smalUrl != null && !"".equals(smalUrl)) {
					pubImg.setVisibility(View.VISIBLE);
					// The click listener is bound to this row's PictureEntity, replacing any
					// listener left from a recycled row.
					pubImg.setOnClickListener(new PubImgListener(activity,
							pictureEntity));
					// Content pictures use the contentPath cache, separate from avatars.
					String imagePath = Environment.getExternalStorageDirectory()
							+ contentPath + StoutUtils.getMD5(smalUrl);
					if (ImageUtil.sdcardIsAlready()) {
						Bitmap bitmap = ImageUtil.getImageFromLocal(imagePath);
						if (bitmap != null) {
							pubImg.setImageBitmap(bitmap);
							// The background is cleared only when a cached bitmap is shown; a
							// download leaves it as it is.
							pubImg.setBackgroundDrawable(null);
						} else {
							imageDownloader.download(smalUrl, pubImg, "f");
						}
					} else {
						imageDownloader.download(smalUrl, pubImg, "f");
					}
				}
			}
		}

		// 进行数据的设置
		nameTxtView.setText(entity.getUserName());
		timeText.setText(entity.getTime());
		String conString = entity.getFragmentNote();
		// The note is converted to spans once; the same builder is then given to the text view and
		// to EmotionUtil.
		SpannableStringBuilder style = new DealStringUtil(activity,
				allUserNames, atusers, PersonalCenterActivity.class,
				conString, contentText).dealWeiboString(false);
		contentText.setText(style);
		// 消除contenttext的显示点击条目的阴影
		contentText.setOnTouchListener(new OnToucherLister(convertLayout,
				contentLayout, contentText));
		// 设置a标签的点击事件有效
		contentText.setDuplicateParentStateEnabled(true);
		// The click passes the whole entity, not just the note, together with the outer item
		// layout.
		contentText.setOnClickListener(new SkipClickListener(activity, entity,
				convertLayout));
		// EmotionUtil gets the span builder, the raw note, the Handler and the position that is
		// also stored in the text view's tag.
		emotionUtil.setText2Emotion(style, handler, conString, position,
				contentText);
		contentText.clearFocus();

		webText.setText(entity.getSource());
		fowardText.setText(entity.getFowardTimes());
		commentText.setText(entity.getReplyTimes());

		// 初始化转发的对象
		PersonalMyFragmentEntity transmitEntity = entity.getEntity();
		// 初始化
		showLayout.setVisibility(View.GONE);
		transImg.setVisibility(View.GONE);

		// 转发
		if (transmitEntity != null) {
			// Source and note are read once and used in the display check below.
			String source = transmitEntity.getSource();
			String fNote = transmitEntity.getFragmentNote();
			if (transmitEntity != null && source != null
					&& (fNote != null | !"".equals(source))
					&& !"".equals(fNote)) {
				String content = transmitEntity.getFragmentNote();

				SpannableStringBuilder transmitStyle = new DealStringUtil(activity,
						allUserNames, atusers, PersonalCenterActivity.class,
						content, showText).dealWeiboString(false);
				showText.setText(transmitStyle);
				showText.setFocusable(true);
				// The forwarded text's click carries the outer entity, not transmitEntity, so a
				// tap acts on the containing post.
				showText.setOnClickListener(new SkipClickListener(activity,
						entity, convertLayout));
				// The touch listener is given contentText rather than showText, the same three
				// views the other row areas use.
				showText.setOnTouchListener(new OnToucherLister(convertLayout,
						contentLayout, contentText));
				emotionUtil.setText2Emotion(transmitStyle, handler, content, position,
						showText);
				showText.clearFocus();

				// The forward box gets its background and becomes visible only on this branch;
				// otherwise it stays GONE from the reset above.
				showLayout.setBackgroundResource(R.drawable.contentbg);
				showLayout.setVisibility(View.VISIBLE);

				// 转发同时查找是否存在图片，如果存在也需要显示
				ArrayList<PictureEntity> transPicEntitys = transmitEntity
						.getPictures();
				// Same steps as the main picture: first picture only, cache lookup under
				// contentPath, then download as a fallback.
				if (transPicEntitys != null && transPicEntitys.size() > 0) {
					PictureEntity pictureEntity = transPicEntitys.get(0);
					if (pictureEntity != null) {
						String smalUrl = pictureEntity.getSmallPic();
						if (smalUrl != null && !"".equals(smalUrl)) {
							transImg.setVisibility(View.VISIBLE);
							transImg.setOnClickListener(new PubImgListener(
									activity, pictureEntity));
							String imagePath = Environment
									.getExternalStorageDirectory()
									+ contentPath
									+ StoutUtils.getMD5(smalUrl);
							if (ImageUtil.sdcardIsAlready()) {
								Bitmap bitmap = ImageUtil
										.getImageFromLocal(imagePath);
								if (bitmap != null) {
									transImg.setImageBitmap(bitmap);
									transImg.setBackgroundDrawable(null);
								} else {
									imageDownloader.download(smalUrl, transImg,
											"f");
								}
							} else {
								imageDownloader.download(smalUrl, transImg, "f");
							}
						}

					}
				}
			}
		}

		return convertView;

	}

	/**
	 * Decodes the bytes stored under "data" in the message bundle and shows the result in the
	 * ImageView carried as msg.obj, with a click listener for the "picUrlEntity" parcel. The
	 * sender must fill all three, since none of them is checked.
	 */
	protected void refreshPhoto(Message msg) {
		Bundle bundle = msg.getData();
		byte[] data = bundle.getByteArray("data");
		ImageView showImg = (ImageView) msg.obj;
		PictureEntity pictureEntity = bundle.getParcelable("picUrlEntity");
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

		showImg.setOnClickListener(new PubImgListener(activity, pictureEntity));
		showImg.setVisibility(View.VISIBLE);
		showImg.setImageBitmap(bitmap);
	}

	/**
	 * Swaps the rows and the @-user lists that DealStringUtil uses; nothing here notifies the
	 * adapter, so the list redraws only when the caller does that.
	 */
	public void setFraglist(ArrayList<PersonalMyFragmentEntity> fragList,
			ArrayList<AllUserEntity> atusers, ArrayList<String> allUserNames) {
		this.fragEntitys = fragList;
		this.atusers = atusers;
		this.allUserNames = allUserNames;

	}
}
