/*
 * Wraps one inflated row view and hands out its avatar image and its user, department and position
 * text views. Each getter runs findViewById on the wrapped view on every call, stores the result
 * in its field and returns it. The result is null when the row has no view with that id.
 */
package com.obbetix.tongshijian.widget;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbetix.tongshijian.ui.R;

public class FansView {

	private ImageView fansImg;
	
	private TextView userText;
	
	private TextView departText;
	
	private TextView positionText;
	
	private View baseView;
	
	public FansView(View view){
		this.baseView = view;
	}
	
	public ImageView getFansImg(){
		fansImg = (ImageView) baseView.findViewById(R.id.fansImgId);
		
		return fansImg;
	}
	
	public TextView getUserText(){
		userText =(TextView)baseView.findViewById(R.id.usernameTextId);
		return userText;
	}
	
	public TextView getDepartText(){
		departText = (TextView)baseView.findViewById(R.id.departmentTextId);
		return departText;
	}
	
	public TextView getPositionText(){
		positionText = (TextView)baseView.findViewById(R.id.postionTextId);
		return positionText;
	}
 	
}
