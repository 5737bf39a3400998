/*
 * Plain ListView subclass that only forwards the XML constructor and adds no behaviour.
 */
package com.obbetix.tongshijian.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class AtListView extends ListView {

	public AtListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
