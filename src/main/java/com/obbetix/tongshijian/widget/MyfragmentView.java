/*
 * Wraps one post row view and hands out its text, image and layout children by id. Each getter
 * repeats findViewById on the wrapped view, stores the result in its field and returns it. Callers
 * get null for any id the row lacks, so a layout without the show-more parts, for example, yields
 * null from those two getters.
 */
package com.obbetix.tongshijian.widget;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbetix.tongshijian.ui.R;

public class MyfragmentView {
    private TextView nameText;

    private TextView contentText;

    private TextView timeText;

    private TextView webText;

    private TextView fowardText;

    private TextView commentText;

    private TextView showText;

    private ImageView pubImg;

    private ImageView transImg;

    private LinearLayout showLayout;

    /**
     * Package-visible, unlike the other fields, so code in this package can read the last layouts
     * looked up. They stay null until getContentLayout or getConvertLayout has run.
     */
    LinearLayout contentLayout;
    LinearLayout convertLayout;

    private View baseView;

    public MyfragmentView(View view) {
        this.baseView = view;
    }

    public TextView getNameText() {
        nameText = (TextView) baseView.findViewById(R.id.nameTextId);

        return nameText;
    }

    public TextView getShowText() {
        showText = (TextView) baseView.findViewById(R.id.showMoreTextId);

        return showText;

    }

    /**
     * This layout and the text from getShowText are separate lookups, so either one can be null on
     * its own.
     */
    public LinearLayout getShowLayout() {
        showLayout = (LinearLayout) baseView.findViewById(R.id.showMoreLayoutId);

        return showLayout;
    }

    public LinearLayout getConvertLayout() {
        convertLayout = (LinearLayout) baseView.findViewById(R.id.fragmentItemtLayoutId);

        return convertLayout;
    }

    public LinearLayout getContentLayout() {
        contentLayout = (LinearLayout) baseView.findViewById(R.id.fragmentContentLayoutId);

        return contentLayout;
    }

    public TextView getTimeText() {
        timeText = (TextView) baseView.findViewById(R.id.timeTextId);

        return timeText;
    }

    public TextView getContentText() {
        contentText = (TextView) baseView.findViewById(R.id.contentTextId);
        return contentText;
    }

    public TextView getWebText() {
        webText = (TextView) baseView.findViewById(R.id.webTextId);
        return webText;

    }


    public TextView getFowardText() {
        // The forward text is the view with id showTranspondId.
        fowardText = (TextView) baseView.findViewById(R.id.showTranspondId);
        return fowardText;
    }

    public TextView getCommentText() {
        commentText = (TextView) baseView.findViewById(R.id.commentNumId);
        return commentText;

    }

    public ImageView getPubImg() {
        pubImg = (ImageView) baseView.findViewById(R.id.contentImgId);
        return pubImg;
    }

    public ImageView getTransImg() {
        // The forwarded image is looked up separately from the posted image in getPubImg, so a row
        // can hold both.
        transImg = (ImageView) baseView.findViewById(R.id.transmitItemImgId);
        return transImg;
    }
}
