/*
 * Wraps one key/value row view and looks up its two TextViews by fixed ids.
 */
package com.obbetix.tongshijian.widget;

import android.view.View;
import android.widget.TextView;

import com.obbetix.tongshijian.ui.R;

/**
 * 公用view：用户信息区的键值文本
 */
public class UserDetailInfoView {

	private View baseView;
	private TextView keyText;
	private TextView valueText;

	public UserDetailInfoView(View view) {
		this.baseView = view;
	}

	public TextView getKeyText() {
		// Each call repeats findViewById and overwrites the stored field, so the result is null if
		// the row lacks this id.
		keyText = (TextView) baseView.findViewById(R.id.userInfoKeyId);
		return keyText;
	}

	public TextView getValueText() {
		valueText = (TextView) baseView.findViewById(R.id.userInfoValueId);
		return valueText;
	}

}
