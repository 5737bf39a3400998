/*
 * Binds user entries to list rows, keeping one FansView holder per row in the view's tag so a
 * recycled row is refilled without looking its children up again. For each avatar, getView first
 * tries a cached file under external storage, named from the URL's MD5. When the storage check
 * fails or no cached bitmap can be read, it hands the URL and ImageView to ImageDownloader
 * instead. The entries arrive later through setFansList.
 */
package com.obbetix.tongshijian.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.obbetix.tongshijian.domian.FansEnttiy;
import com.obbetix.tongshijian.ui.R;
import com.obbetix.tongshijian.util.ImageDownloader;
import com.obbetix.tongshijian.util.ImageUtil;
import com.obbetix.tongshijian.util.StoutUtils;
import com.obbetix.tongshijian.widget.FansView;
import com.obbetix.tongshijian.widget.PersonalInfoListView;

import java.util.ArrayList;

/**
 * 粉丝 / 关注 / 小组成员列表：头像、用户名、部门、职位。
 */
public class FansAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<FansEnttiy> fansList;
	/**
	 * Appended directly to the external storage root and followed by the MD5 name, so this
	 * resource string must start and end with a path separator for the two to join.
	 */
	private String localPath;
	private ImageDownloader imageDownloader;

	public FansAdapter(Context context, PersonalInfoListView listView) {
		// The list view is not needed for the rows; it is taken because both callers pass it.
		this.context = context;
		localPath = context.getResources().getString(R.string.temp);
		imageDownloader = new ImageDownloader(context);
	}

	/**
	 * This only swaps the reference; the list view redraws only after the caller calls
	 * notifyDataSetChanged.
	 */
	public void setFansList(ArrayList<FansEnttiy> fansList) {
		this.fansList = fansList;
	}

	@Override
	public int getCount() {
		// The adapter is attached before the first page arrives.
		return fansList == null ? 0 : fansList.size();
	}

	@Override
	public FansEnttiy getItem(int position) {
		return fansList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Rows have no stable ids, so the id is just the position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FansView fansView;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.fans_item, null);
			int height = context.getResources().getDimensionPixelSize(R.dimen.fansitemdip);
			convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
			fansView = new FansView(convertView);
			convertView.setTag(fansView);
		} else {
			fansView = (FansView) convertView.getTag();
		}
		FansEnttiy entity = getItem(position);
		fansView.getUserText().setText(entity.getUserName());
		fansView.getDepartText().setText(entity.getDepartment());
		fansView.getPositionText().setText(entity.getPosition());

		ImageView fansImg = fansView.getFansImg();
		// A recycled row must not keep the previous user's avatar.
		fansImg.setImageResource(R.drawable.avatar);
		String imageUrl = entity.getHeadPhoto();
		// With a null or empty URL, the row keeps the default avatar set above.
		if (imageUrl != null && !"".equals(imageUrl)) {
			// 头像缓存在 SD 卡上，文件名是地址的 MD5
			String imagePath = Environment.getExternalStorageDirectory() + localPath + StoutUtils.getMD5(imageUrl);
			if (ImageUtil.sdcardIsAlready()) {
				Bitmap bitmap = ImageUtil.getImageFromLocal(imagePath);
				if (bitmap != null) {
					fansImg.setImageBitmap(ImageUtil.GetRoundedCornerBitmap(bitmap, 6));
				} else {
					imageDownloader.download(imageUrl, fansImg, "true");
				}
			} else {
				imageDownloader.download(imageUrl, fansImg, "true");
			}
		}
		return convertView;
	}
}
