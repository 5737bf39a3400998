/*
 * Shows one picture full size. It takes a PictureEntity from the launching intent and displays a
 * cached copy from external storage when one exists. Otherwise, with a network connection, it
 * hands the big-picture URL and this activity's handler to ConductPhotoUtil, and refreshPhoto
 * turns the returned message into the bitmap. A button opens ShowOriginalActivity for the same
 * entity, while a stray touch, Back or destruction closes the screen, and every one of these paths
 * calls recycle to release the held bitmap.
 */
package com.obbetix.tongshijian.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.obbetix.tongshijian.config.GlobleData;
import com.obbetix.tongshijian.domian.PictureEntity;
import com.obbetix.tongshijian.util.ConductPhotoUtil;
import com.obbetix.tongshijian.util.HttpUtil;
import com.obbetix.tongshijian.util.ImageUtil;
import com.obbetix.tongshijian.util.StoutUtils;

public class ShowPhotoActivity extends Activity implements View.OnClickListener {
	private ImageView showImg;
	/**
	 * Static, so it is shared by every instance; getBigPicture reads it, so initWidget must run
	 * first, as onCreate ensures.
	 */
	private static String path;
	private ProgressBar showBar;
	private PictureEntity pictureEntity;
	private Bitmap bitmap;
	private FrameLayout frameLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GlobleData.getInstance().addActivity(this);
		setContentView(R.layout.showimg);
		initWidget();
		getBigPicture();
	}

	private void initWidget() {
		path = getResources().getString(R.string.temp);
		showBar = (ProgressBar) findViewById(R.id.progressbarId);
		showBar.setVisibility(View.VISIBLE);
		findViewById(R.id.showRelativeId).setVisibility(View.VISIBLE);
		Button showBtn = (Button) findViewById(R.id.showBtnId);
		showBtn.setOnClickListener(this);
	}

	private void getBigPicture() {
		// Network state is read once here and decides both fallback branches below.
		boolean isNetFlag = HttpUtil.checkReqestNetworkState(this);
		Intent intent = getIntent();
		if (intent != null) {
			pictureEntity = intent.getParcelableExtra("pictureEntity");
			String bigUrl = pictureEntity.getBigPic();
			showImg = (ImageView) findViewById(R.id.showImgId);
			frameLayout = (FrameLayout) findViewById(R.id.showImgFrameId);
			// The cache file is the external storage root plus the temp folder string plus the MD5
			// of the big URL, so each URL maps to one fixed file name.
			String imagePath = Environment.getExternalStorageDirectory() + path + StoutUtils.getMD5(bigUrl);
			// Without a ready card the cache is skipped. On a cache miss or with no card, the
			// picture is fetched only when online; otherwise a toast is shown and the screen
			// closes.
			if (ImageUtil.sdcardIsAlready()) {
				bitmap = ImageUtil.getImageFromLocal(imagePath);
				if (bitmap != null) {
					showImg.setImageBitmap(bitmap);
					frameLayout.setBackgroundResource(R.drawable.pic_bg_loaded);
					showBar.setVisibility(View.GONE);
					showImg.setVisibility(View.VISIBLE);
				} else if (isNetFlag) {
					ConductPhotoUtil.showFragmentImg(this, pictureEntity, bigUrl, handler, showImg, true);
				} else {
					StoutUtils.showToast(this, R.string.checknetstate);
					this.finish();
				}
			} else if (isNetFlag) {
				ConductPhotoUtil.showFragmentImg(this, pictureEntity, bigUrl, handler, showImg, true);
			} else {
				StoutUtils.showToast(this, R.string.checknetstate);
				this.finish();
			}
		}
	}

	/**
	 * Built with the no-argument constructor while the activity is created on the main thread, so
	 * loader messages are handled where views may be changed.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			refreshPhoto(msg);
		}
	};

	protected void refreshPhoto(Message msg) {
		showBar.setVisibility(View.GONE);
		// Expects the encoded image bytes under "data" in the message bundle and the target
		// ImageView in obj.
		byte[] data = msg.getData().getByteArray("data");
		ImageView showImg = (ImageView) msg.obj;
		bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		showImg.setImageBitmap(bitmap);
		frameLayout.setBackgroundResource(R.drawable.pic_bg_loaded);
		showImg.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		if (pictureEntity != null) {
			Intent intent = new Intent();
			intent.setClass(this, ShowOriginalActivity.class);
			intent.putExtra("pictureEntity", pictureEntity);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		recycle();
		this.finish();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		recycle();
		this.finish();
		// The rotate animations replace the default closing transition.
		overridePendingTransition(R.anim.rotate_up, R.anim.rotate_down);
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			recycle();
			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Does nothing until getBigPicture has found the views. The image and background are detached
	 * before recycling so nothing draws the freed bitmap, and the isRecycled check lets the
	 * several close paths and onDestroy all call it.
	 */
	private void recycle() {
		if (showImg != null) {
			frameLayout.setBackgroundResource(0);
			showImg.setImageBitmap(null);
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		recycle();
	}

}
