/*
 * Opens ContentTextActivity for one post when the bound view is clicked, passing the entity as the
 * fragments extra. A static flag in Constant gates every instance at once: the first accepted
 * click clears it. This class never sets it back, so later clicks on any instance do nothing until
 * the flag is set true again.
 */
package com.obbetix.tongshijian.widget;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.obbetix.tongshijian.domian.PersonalMyFragmentEntity;
import com.obbetix.tongshijian.ui.ContentTextActivity;
import com.obbetix.tongshijian.ui.R;
import com.obbetix.tongshijian.util.Constant;

public class SkipClickListener implements View.OnClickListener {

    PersonalMyFragmentEntity entity;
    Activity activity;

    LinearLayout convertLayout;

    public SkipClickListener(Activity activity, PersonalMyFragmentEntity entity) {
        this.activity = activity;
        this.entity = entity;
    }

    /**
     * Adds the row layout that gets the pressed background on an accepted click. The two-argument
     * constructor leaves it null, which skips that step.
     */
    public SkipClickListener(Activity activity, PersonalMyFragmentEntity entity, LinearLayout layout) {
        this.activity = activity;
        this.entity = entity;
        this.convertLayout = layout;
    }

    @Override
    public void onClick(View v) {
        if (Constant.isCanOnclicked) {
            // The flag is cleared even when entity is null, so a click with no entity still blocks
            // further clicks.
            Constant.isCanOnclicked = false;
            if (convertLayout != null) {
                convertLayout.setBackgroundResource(R.drawable.covert_press_selector);
            }
            if (entity != null) {
                Intent intent = new Intent();
                intent.putExtra("fragments", entity);
                intent.setClass(activity, ContentTextActivity.class);
                activity.startActivity(intent);
            }
        }

    }

}
