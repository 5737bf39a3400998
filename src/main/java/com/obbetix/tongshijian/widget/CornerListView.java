/*
 * ListView subclass that only passes the XML constructor through and changes nothing else.
 */
package com.obbetix.tongshijian.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class CornerListView extends ListView {

	public CornerListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
