/*
 * Gives the same touch feedback as OnExtraToucherLister, except that a pressed row gets the gray2
 * background. The row layout is reset to white2 on release, and the content text is stopped from
 * taking focus. Any of the three views from the constructor may be null, and each step checks the
 * views it uses.
 */
package com.obbetix.tongshijian.widget;

import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbetix.tongshijian.ui.R;

public class OnToucherLister implements View.OnTouchListener {

    LinearLayout convertLayout;

    LinearLayout contentLayout;
    TextView contentText;

    public OnToucherLister(LinearLayout convertLayout, LinearLayout content, TextView contentText) {
        this.convertLayout = convertLayout;
        this.contentText = contentText;
        this.contentLayout = content;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Down shows gray2, up restores white2, and move keeps the current background.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (convertLayout != null) {
                    convertLayout.setBackgroundResource(R.drawable.gray2);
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
                // shorter than its layout.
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
