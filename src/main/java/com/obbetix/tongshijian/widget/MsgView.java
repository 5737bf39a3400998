/*
 * Wraps a message row view and exposes its avatar, user name, time and content views, looking each
 * one up by id on every getter call. The fields keep only the latest lookup, and a getter returns
 * null if the row lacks that id.
 */
package com.obbetix.tongshijian.widget;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbetix.tongshijian.ui.R;

public class MsgView {

    private ImageView userImg;

    private TextView userNameText;

    private TextView timeText;

    private TextView contentText;

    private View baseView;

    public MsgView(View view) {
        this.baseView = view;
    }

    public ImageView getUserImg() {
        userImg = (ImageView) baseView.findViewById(R.id.msgImgId);
        return userImg;
    }

    public TextView getUserNameText() {
        userNameText = (TextView) baseView.findViewById(R.id.msgTextUseNameId);
        return userNameText;
    }

    public TextView getTimeText() {
        timeText = (TextView) baseView.findViewById(R.id.msgTextTimeId);
        return timeText;
    }

    public TextView getContentText() {
        contentText = (TextView) baseView.findViewById(R.id.msgTextContentId);
        return contentText;
    }
}
