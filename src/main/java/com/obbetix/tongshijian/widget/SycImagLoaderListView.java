/*
 * Updates list rows when asynchronous image loads finish, as a listener for ImageLoader. Each
 * callback finds the row whose tag equals the loader's integer key. A successful load shows the
 * bitmap after ImageUtil.getRCB processing, and a failed load sets the avatar drawable as the
 * background.
 */
package com.obbetix.tongshijian.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.obbetix.tongshijian.ui.R;
import com.obbetix.tongshijian.util.ImageLoader;
import com.obbetix.tongshijian.util.ImageUtil;

public class SycImagLoaderListView<T> implements ImageLoader.OnImageLoadListener{
	private int resId;
	private ListView listView;
	private BaseAdapter adapter;

	public SycImagLoaderListView(Context context, int resId, ListView listView,
			BaseAdapter baseAdapter) {
		this.resId = resId;
		this.listView = listView;
		this.adapter = baseAdapter;
	}

	@Override
	public void onImageLoad(Integer t, Bitmap bitmap) {
		// findViewWithTag returns null when no row currently attached to the list carries tag t,
		// so late callbacks are ignored.
		View view = listView.findViewWithTag(t);
		// A null bitmap is treated as nothing to show, not as an error.
		if (view != null && bitmap != null) {
			ImageView iv = ((ImageView) view.findViewById(resId));
			iv.setImageBitmap(ImageUtil.getRCB(bitmap, 6f));
			iv.postInvalidate();
		}

	}

	@Override
	public void onError(Integer t) {
		View view = listView.findViewWithTag(t);
		if (view != null) {
			ImageView iv = ((ImageView) view.findViewById(resId));
			iv.setBackgroundResource(R.drawable.avatar);
		}
	}

}
