/*
 * ListView subclass whose only member is the XML constructor, passed straight to the superclass.
 */
package com.obbetix.tongshijian.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class LoginCornerListView extends ListView {

	public LoginCornerListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
