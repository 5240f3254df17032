package com.evverex.hire.localguide.arrayAdapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evverex.hire.localguide.R;

/**
 * A rating bar is a LinearLayout whose five children (0 to 4) are star ImageViews.
 */
public class RatingBarManager {

    public interface ClickRating {
        void rateClicked(int rate);
    }

    /**
     * Clicking star i turns on stars 0 to i and reports i + 1. With readOnly true the stars are
     * left unclickable and the listener is never called.
     */
    public static void setClickListenerForRating(View ratingBar, boolean readOnly, final ClickRating listener) {
        final LinearLayout layout = (LinearLayout) ratingBar;
        for (int i = 0; i < layout.getChildCount(); i++) {
            View star = layout.getChildAt(i);
            if (readOnly) {
                star.setOnClickListener(null);
                star.setClickable(false);
                continue;
            }
            final int rate = i + 1;
            star.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setValue(layout, rate, false);
                    listener.rateClicked(rate);
                }
            });
        }
    }

    /**
     * Shows the first rate stars on and the rest off. readOnly true also makes the stars
     * unclickable, so a bar inside a list row leaves the touches to the row.
     */
    public static void setValue(LinearLayout layout, int rate, boolean readOnly) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            ImageView star = (ImageView) layout.getChildAt(i);
            star.setImageResource(i < rate ? R.drawable.star_on : R.drawable.star_off);
            if (readOnly) {
                star.setClickable(false);
            }
        }
    }
}
