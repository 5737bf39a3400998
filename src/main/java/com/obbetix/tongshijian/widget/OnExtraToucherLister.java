/*
 * Gives a list row pressed feedback by swapping the row layout's background on touch, and stops
 * the content text from taking focus. The three views come in through the constructor, and any of
 * them may be null; each step checks the views it uses before touching them.
 */
package com.obbetix.tongshijian.widget;

import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbetix.tongshijian.ui.R;

public class OnExtraToucherLister implements View.OnTouchListener {

    LinearLayout convertLayout;

    LinearLayout contentLayout;
    TextView contentText;

    public OnExtraToucherLister(LinearLayout convertLayout, LinearLayout content, TextView contentText) {
        this.convertLayout = convertLayout;
        this.contentText = contentText;
        this.contentLayout = content;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Down shows the pressed selector, up restores white2, and move keeps the current
        // background.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (convertLayout != null) {
                    convertLayout.setBackgroundResource(R.drawable.show_at_item_press_selector);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (convertLayout != null) {
                    convertLayout.setBackgroundResource(R.drawable.white2);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            default:
                // Any other action, such as ACTION_CANCEL, restores white2 only when the text is
                // shorter than its layout, so a row whose text fills the layout keeps the pressed
                // look.
                if (contentText != null && convertLayout != null && contentLayout != null) {
                    if (contentText.getHeight() < contentLayout.getHeight())
                        convertLayout.setBackgroundResource(R.drawable.white2);
                }
                break;

        }

        // Runs after every action, so the content text never keeps focus after a touch.
        if (contentText != null) {
            contentText.setFocusable(false);
            contentText.clearFocus();
            contentText.setFocusableInTouchMode(false);
        }

        // Returning false leaves the event unconsumed, so the row's own click handling still runs.
        return false;
    }

}
