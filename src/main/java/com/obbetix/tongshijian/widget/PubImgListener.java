/*
 * Opens ShowPhotoActivity for one picture when the bound view is clicked, passing the
 * PictureEntity given at construction as the pictureEntity extra.
 */
package com.obbetix.tongshijian.widget;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.obbetix.tongshijian.domian.PictureEntity;
import com.obbetix.tongshijian.ui.ShowPhotoActivity;

public class PubImgListener implements View.OnClickListener{

	PictureEntity pictureEntity;
	Activity activity;
	
	public PubImgListener(Activity activity,PictureEntity pictureEntity){
		this.pictureEntity = pictureEntity;
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		intent.setClass(activity, ShowPhotoActivity.class);
		intent.putExtra("pictureEntity", pictureEntity);
		// With FLAG_ACTIVITY_NEW_TASK, the photo screen can open in a separate task rather than on
		// the caller's back stack.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}

}
