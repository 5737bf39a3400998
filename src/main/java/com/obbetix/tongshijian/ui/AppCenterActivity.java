/*
 * Home screen with four tiles that open the personal, photo, document and question centers. The
 * document and question tiles both open AnswersActivity and differ only by the
 * forwardAnswersActivity extra. Back must be pressed twice within 2000 ms to exit: the first press
 * shows a toast and records the time, and the second resets Config.COUNT and calls GlobleData's
 * exit.
 */
package com.obbetix.tongshijian.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.obbetix.tongshijian.config.Config;
import com.obbetix.tongshijian.config.GlobleData;
import com.obbetix.tongshijian.util.StoutUtils;

public class AppCenterActivity extends Activity implements View.OnClickListener {
	/**
	 * Time of the last first Back press; starting at 0 means the first press always shows the
	 * toast.
	 */
	private long exitTime = 0;
	private int[] data = new int[]{R.drawable.percenter, R.drawable.piccenter, 
			R.drawable.doccenter, R.drawable.qacenter};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Registered both in multyActivitys, the list AnswersActivity's home button finishes, and
		// in GlobleData's own activity registry.
		GlobleData.multyActivitys.add(this);
		super.onCreate(savedInstanceState);
		GlobleData.getInstance().addActivity(this);
		setContentView(R.layout.app_center);
		initWidget();
	}
	private void initWidget() {
		RelativeLayout personalImg = (RelativeLayout) findViewById(R.id.personalImgId);
		personalImg.setOnClickListener(this);
		RelativeLayout photoImg = (RelativeLayout) findViewById(R.id.photoImgId);
		photoImg.setOnClickListener(this);
		RelativeLayout documentImg = (RelativeLayout) findViewById(R.id.documentImgId);
		documentImg.setOnClickListener(this);
		RelativeLayout answerImg = (RelativeLayout) findViewById(R.id.answerImgId);
		answerImg.setOnClickListener(this);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// For example, presses at t and t+1500 ms exit, while at t and t+2500 ms the second
			// press only shows the toast again and restarts the window.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				StoutUtils.showToast(this,R.string.clickagain);
				exitTime = System.currentTimeMillis();
			} else {
				Config.COUNT = 0;
				GlobleData.getInstance().exit();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public void onClick(View view) {
		Intent intent = new Intent();
		switch (view.getId()) {
		case R.id.personalImgId :
			synchronized (this) {
				SharedPreferences preferences = getSharedPreferences("userInfo", MODE_PRIVATE);
				// UserID may be null if it was never stored; it is passed on unchanged as the
				// useId extra.
				String useId = preferences.getString("UserID", null);
				intent.setClass(this, PersonalCenterActivity.class);
				intent.putExtra("useId", useId);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
			break;
		case R.id.photoImgId :
			synchronized (this) {
				intent.setClass(this, PhotoCenterActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
			break;
		case R.id.documentImgId :
			synchronized (this) {
				intent.setClass(this, AnswersActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// True selects the document list; the answers tile below leaves the extra out, so
				// AnswersActivity falls back to questions.
				intent.putExtra("forwardAnswersActivity", true);
				startActivity(intent);
			}
			break;
		case R.id.answerImgId :
			synchronized (this) {
				intent.setClass(this, AnswersActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
			break;
		default:
			break;
		}
	}
}
