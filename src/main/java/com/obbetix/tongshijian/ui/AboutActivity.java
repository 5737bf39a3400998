/*
 * Shows an about screen with a title, the app's version name and a back button that closes the
 * screen. The activity registers itself with the shared GlobleData instance when created, and its
 * init step binds the title bar and version text.
 */
package com.obbetix.tongshijian.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obbetix.tongshijian.config.GlobleData;
import com.obbetix.tongshijian.util.CommonUtil;

public class AboutActivity extends Activity implements View.OnClickListener {

	private TextView version;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		GlobleData.getInstance().addActivity(this);
		init();
	}

	private void init() {
		TextView head = (TextView) findViewById(R.id.topTextContentId);
		head.setText(R.string.about);
		version = (TextView) findViewById(R.id.id);
		// The version text is read at runtime from CommonUtil, so it tracks whatever version name
		// the installed package reports.
		version.setText(CommonUtil.getAppVersionName(this));
		ImageButton backImg = (ImageButton) findViewById(R.id.imgBtnFunction1Id);
		// The back button is hidden in the shared title bar layout until shown here.
		backImg.setVisibility(View.VISIBLE);
		backImg.setBackgroundResource(R.drawable.tab_back_selector);
		backImg.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		finish();

	}

}
