/*
 * Shows the server's photo list as a paged grid of thumbnails, where pulling the grid loads the
 * next page and tapping a photo opens it in ContentTextActivity. Each request runs as a
 * ThreadPoolManager task and sends a Message to the UI-thread handler, and refreshHand either adds
 * the page to the grid or reports the error. A loaded page is appended to the adapters list and
 * passed to Images, and a new ImageFetcher then serves ImagePhotoAdapter's counts and thumbnails.
 * The refresh listener, the requests and the handler all share pageindex, isLastPage and the size
 * of adapters. The activity adds itself to GlobleData.multyActivitys in onCreate so the home
 * button can finish it with the others.
 */
package com.obbetix.tongshijian.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tongshijian.photocenter.interf.PullToRefreshBase;
import com.tongshijian.photocenter.util.ImageCache;
import com.tongshijian.photocenter.util.ImageFetcher;
import com.tongshijian.photocenter.util.ImageResizer;
import com.tongshijian.photocenter.util.Images;
import com.tongshijian.photocenter.util.Utils;
import com.tongshijian.photocenter.widget.PullToRefreshGridView;
import com.obbetix.tongshijian.config.GlobleData;
import com.obbetix.tongshijian.domian.PersonalMyFragmentEntity;
import com.obbetix.tongshijian.util.Constant;
import com.obbetix.tongshijian.util.HttpUtil;
import com.obbetix.tongshijian.util.JsonParserUtil;
import com.obbetix.tongshijian.util.StoutUtils;
import com.obbetix.tongshijian.util.ThreadPoolManager;
import com.obbetix.tongshijian.util.UrlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class PhotoCenterActivity extends FragmentActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Read from the "userInfo" preferences in initWidget, and null if no token was stored there;
	 * it goes into every page request.
	 */
	private String token;
	/**
	 * The 1-based page last requested; onRefresh raises it before requesting, and a data error
	 * lowers it again.
	 */
	private int pageindex;
	private GridView mGridView;
	private ProgressBar dialogBar;
	private ProgressBar loadingBar;
	private TextView reClickLoadingText;

	private ThreadPoolManager manager;
	/**
	 * Every entity loaded so far, in page order; while it is empty the reload text, the tap retry
	 * and the touch retry are active.
	 */
	private List<PersonalMyFragmentEntity> adapters = new ArrayList<PersonalMyFragmentEntity>();
	private ImagePhotoAdapter mAdapter;
	private PullToRefreshGridView mPullRefreshGridView;
	private int mImageThumbSize;
	private String IMAGE_CACHE_DIR;

	/**
	 * Stays null until the first non-empty page arrives, and is replaced by a new fetcher on each
	 * later page.
	 */
	private ImageResizer mImageWorker;
	private ImageCache.ImageCacheParams cacheParams;
	private boolean isLastPage;

	/**
	 * Created on the UI thread with the activity, so refreshHand runs there. Codes: 0 is a loaded
	 * page, 1 is a data error, NET_FAILED is no network.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			refreshHand(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		GlobleData.multyActivitys.add(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photocenter);
		initWidget();
	}

	private void initWidget() {
		pageindex = 1;
		showProgress();
		showLoadingBar();
		SharedPreferences preferences = getSharedPreferences("userInfo",
				Activity.MODE_PRIVATE);
		token = preferences.getString("token", null);
		TextView titleText = (TextView) findViewById(R.id.topTextContentId);
		titleText.setText(R.string.photocenter);

		ImageButton backbtn = (ImageButton) findViewById(R.id.imgBtnFunction1Id);
		backbtn.setBackgroundResource(R.drawable.tab_back_selector);
		backbtn.setVisibility(View.VISIBLE);
		backbtn.setOnClickListener(this);
		ImageButton homeBtn = (ImageButton) findViewById(R.id.imgBtnFunction2Id);
		homeBtn.setBackgroundResource(R.drawable.tab_homeselector_selector);
		homeBtn.setVisibility(View.VISIBLE);
		homeBtn.setOnClickListener(this);

		reClickLoadingText = (TextView) findViewById(R.id.reclickLoadingId);
		reClickLoadingText.setOnClickListener(this);

		manager = ThreadPoolManager.getInstance();
		mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_grid);
		mGridView = mPullRefreshGridView.getRefreshableView();
		mGridView.setOnItemClickListener(this);
		mGridView.setSelector(getResources().getDrawable(
				R.drawable.transparent_background));
		mImageThumbSize = getResources().getDimensionPixelSize(
				R.dimen.image_thumbnail_size);
		IMAGE_CACHE_DIR = getResources().getString(R.string.contenttemp);
		mAdapter = new ImagePhotoAdapter(this);
		cacheParams = new ImageCache.ImageCacheParams(IMAGE_CACHE_DIR);
		// Sets the memory cache to a third of the memory class, in bytes; a memory class of 48
		// gives 1024*1024*48/3 = 16777216.
		cacheParams.memCacheSize = 1024 * 1024 * Utils.getMemoryClass(this) / 3;

		boolean isNetFlag = HttpUtil.checkReqestNetworkState(this);
		if (isNetFlag) {
			request2GetPhotos(pageindex);
		} else {
			// Without a network the NET_FAILED case hides both bars and shows the toast, and the
			// reload text is shown here.
			handler.sendEmptyMessage(Constant.NET_FAILED);
			if (adapters.size() == 0) {
				reClickLoadingText.setVisibility(View.VISIBLE);
			}
		}

		mPullRefreshGridView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

					@Override
					public void onRefresh() {
						boolean isNetFlag = HttpUtil
								.checkReqestNetworkState(PhotoCenterActivity.this);
						if (isNetFlag) {
							if (!isLastPage) {
								showLoadingBar();
								PhotoCenterActivity.this
										.request2GetPhotos(++pageindex);
							} else {
								stopLoadingProgressBar();
								StoutUtils.showToast(PhotoCenterActivity.this,
										R.string.noMorePhotos);
								mPullRefreshGridView.onRefreshComplete();
							}
						} else {
							// pageindex has not been raised yet on this path, which is why the
							// NET_FAILED case does not lower it.
							handler.sendEmptyMessage(Constant.NET_FAILED);
							mPullRefreshGridView.onRefreshComplete();
						}
					}
				});
	}

	private void showLoadingBar() {
		loadingBar = (ProgressBar) findViewById(R.id.showprogressbarId);
		loadingBar.setVisibility(View.VISIBLE);
	}

	private void showProgress() {
		dialogBar = (ProgressBar) findViewById(R.id.progressbarId);
		dialogBar.setVisibility(View.VISIBLE);
	}

	private void stopProgressBar() {
		if (dialogBar != null && dialogBar.getVisibility() == View.VISIBLE)
			dialogBar.setVisibility(View.GONE);
	}

	private void stopLoadingProgressBar() {
		if (loadingBar != null && loadingBar.getVisibility() == View.VISIBLE)
			loadingBar.setVisibility(View.GONE);
	}

	/**
	 * The task runs on a pool thread and touches no views; it reaches the UI only through handler
	 * messages. An IOException or JSONException both send code 1.
	 */
	private void request2GetPhotos(final int page) {
		manager.addTask(new Runnable() {

			@Override
			public void run() {
				String requestJson = UrlUtils.getphotoJson(token, page);
				try {
					String result = HttpUtil.SendRequest(
							PhotoCenterActivity.this, requestJson,
							"Pictures.aspx");
					ArrayList<PersonalMyFragmentEntity> fragmentEntities = JsonParserUtil
							.parseRequestPhotoCenter(result);
					Message message = Message.obtain();
					message.obj = fragmentEntities;
					message.what = 0;
					handler.sendMessage(message);
				} catch (IOException e) {
					handler.sendEmptyMessage(1);
				} catch (JSONException e) {
					handler.sendEmptyMessage(1);
				}
			}
		});

		// Four seconds after each request this hides the loading bar and ends the pull, whether or
		// not the reply has come. The handler does the same when the reply does arrive.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				stopLoadingProgressBar();
				mPullRefreshGridView.onRefreshComplete();
			}
		}, 4 * 1000);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgBtnFunction1Id:
			finish();
			break;
		case R.id.imgBtnFunction2Id:
			skipMainActiivity();
			break;
		// Retries only while nothing is loaded. After a failed first page pageindex is still 1,
		// because code 1 lowers it only when it is above 1.
		case R.id.reclickLoadingId:
			if (adapters.size() == 0) {
				reClickLoadingText.setVisibility(View.GONE);
				showProgress();
				showLoadingBar();
				boolean isNetFlag = HttpUtil.checkReqestNetworkState(this);
				if (isNetFlag) {
					request2GetPhotos(pageindex);
				} else {
					handler.sendEmptyMessage(Constant.NET_FAILED);
					reClickLoadingText.setVisibility(View.VISIBLE);
				}
			}
			break;
		}
	}

	/**
	 * Finishes every registered activity, this one included, and empties the list before starting
	 * MainActivity. The later remove in onDestroy then finds nothing to remove.
	 */
	private void skipMainActiivity() {
		List<Activity> multyActivities = GlobleData.multyActivitys;
		for (Activity activity : multyActivities) {
			if (activity != null) {
				activity.finish();
			}
		}
		multyActivities.clear();
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		startActivity(intent);
	}

	protected void refreshHand(Message msg) {
		switch (msg.what) {
		case 0:
			refreshAdapter(msg);
			break;
		case 1:
			// A failed later page gives its number back, so the next pull asks for it again.
			if (pageindex > 1) {
				pageindex--;
			}
			stopProgressBar();
			stopLoadingProgressBar();
			mPullRefreshGridView.onRefreshComplete();
			StoutUtils.showToast(PhotoCenterActivity.this, R.string.webdataerror);
			if (adapters.size() == 0) {
				reClickLoadingText.setVisibility(View.VISIBLE);
			}
			break;
		case Constant.NET_FAILED:
			stopProgressBar();
			stopLoadingProgressBar();
			mPullRefreshGridView.onRefreshComplete();
			StoutUtils.showToast(PhotoCenterActivity.this, R.string.checknetstate);
			if (adapters.size() == 0) {
				reClickLoadingText.setVisibility(View.VISIBLE);
			}
			break;
		}
	}

	private void refreshAdapter(Message msg) {
		List<PersonalMyFragmentEntity> photos = (List<PersonalMyFragmentEntity>) msg.obj;
		refreshGridviewInterface(photos);
	}

	private void refreshGridviewInterface(
			List<PersonalMyFragmentEntity> photos) {
		stopProgressBar();
		stopLoadingProgressBar();
		// An empty page marks the end and ends the pull but leaves the grid as it is, and it does
		// not hide the reload text.
		int size = photos.size();
		if (size == 0) {
			isLastPage = true;
			mPullRefreshGridView.onRefreshComplete();
		} else {
			reClickLoadingText.setVisibility(View.GONE);
			// A page with fewer than 15 items is treated as the last one. isLastPage true means
			// onRefresh shows the no-more-photos toast instead of requesting another page.
			if (size > 0 && size < Constant.ITEM_COUNT_PER_LOAD) {
				isLastPage = true;
			} else if (size >= Constant.ITEM_COUNT_PER_LOAD) {
				isLastPage = false;
			}
			mPullRefreshGridView.onRefreshComplete();
			// Every page builds a new fetcher over the whole list and sets the adapter on the grid
			// again. As a result, the grid's count always covers all pages loaded so far.
			adapters.addAll(photos);
			Images.setPersonLists(adapters);
			mImageWorker = new ImageFetcher(this, mImageThumbSize);
			mImageWorker.setAdapter(Images.imageThumbWorkerUrlsAdapter);
			ImageCache cache = ImageCache.findOrCreateCache(
					PhotoCenterActivity.this, cacheParams);
			// If no cache is returned, the fetcher runs without one.
			if (cache != null) {
				mImageWorker.setImageCache(cache);
			}
			mGridView.setAdapter(mAdapter);
			// Scrolls the grid near the start of the new page. With ITEM_COUNT_PER_LOAD at 15,
			// page 2 gives 30 - 18 = 12 and page 3 gives 27.
			mGridView.setSelection(pageindex * Constant.ITEM_COUNT_PER_LOAD - 18);
		}
	}

	/**
	 * Makes square cells one third of the screen width minus the reduce dimension. A 1080-pixel
	 * width with a reduce of 10 gives 350 by 350. mNumColumns stays 0, so no header cells are
	 * added and each position is used directly as the fetcher index.
	 */
	class ImagePhotoAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private android.widget.LinearLayout.LayoutParams mImageViewLayoutParams;
		private int mNumColumns = 0;

		public ImagePhotoAdapter(Context context) {
			inflater = LayoutInflater.from(context);

			Display display = getWindowManager().getDefaultDisplay();
			int reduceValue = getResources().getDimensionPixelOffset(
					R.dimen.reduce);
			final int item_width = display.getWidth() / 3 - reduceValue;
			mImageViewLayoutParams = new LinearLayout.LayoutParams(item_width,
					item_width);
		}

		@Override
		public int getCount() {
			// Reads mImageWorker, which is only safe because this adapter is set on the grid after
			// refreshGridviewInterface assigns it.
			return (PhotoCenterActivity.this.mImageWorker.getAdapter()).getSize() + mNumColumns;
		}

		@Override
		public Object getItem(int position) {
			return position < mNumColumns ? null : (PhotoCenterActivity.this.mImageWorker
					.getAdapter()).getItem(position - mNumColumns);
		}

		@Override
		public long getItemId(int position) {
			return position < mNumColumns ? 0 : position - mNumColumns;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return (position < mNumColumns ? 1 : 0);
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup container) {
			// Inflates the cell once and keeps its ImageView in the tag, so a recycled cell only
			// has its image loaded again.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.infos_list, null);
				ImageView imageView = (ImageView) convertView
						.findViewById(R.id.griditem_picId);
				imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				imageView.setLayoutParams(mImageViewLayoutParams);
				convertView.setTag(imageView);
			}
			ImageView imageView = (ImageView) convertView.getTag();
			mImageWorker.loadImage(position - mNumColumns, imageView);

			return convertView;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The click position is passed straight to the fetcher's adapter, which matches the grid
		// because there are no header cells.
		PersonalMyFragmentEntity entity = mImageWorker
				.getAdapter().getItemObject(position);
		if (entity != null) {
			Intent intent = new Intent();
			intent.putExtra("fragments", entity);
			intent.putExtra("intent", "photocenter");
			intent.setClass(this, ContentTextActivity.class);
			startActivity(intent);
		} else {
			// A missing entity reuses code 1. That shows the data-error toast and, past page 1,
			// also lowers pageindex.
			handler.sendEmptyMessage(1);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While nothing has loaded, nor is loading, any touch that reaches the activity retries the
		// current page, just like tapping the reload text.
		if (adapters.size() == 0 && dialogBar.getVisibility() != View.VISIBLE) {
			reClickLoadingText.setVisibility(View.GONE);
			showProgress();
			showLoadingBar();
			boolean isNetFlag = HttpUtil.checkReqestNetworkState(this);
			if (isNetFlag) {
				request2GetPhotos(pageindex);
			} else {
				handler.sendEmptyMessage(Constant.NET_FAILED);
				if (adapters.size() == 0) {
					reClickLoadingText.setVisibility(View.VISIBLE);
				}
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDestroy() {
		// Takes the activity off the shared list so that skipMainActiivity does not try to finish
		// it after it is destroyed.
		GlobleData.multyActivitys.remove(this);
		super.onDestroy();
	}

}
