/*
 * Builds five ImageView stars in a row. Each tap goes through setScore, which stores the score and
 * recolours every star, and getScore returns the stored value.
 */
package com.selrovel.driver.app.utilities;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selrovel.driver.app.R;

/** Five stars; a tap on star n sets the score to n unless the bar is disabled. */
public class CustomRatingBar extends LinearLayout {

    private static final int STARS = 5;
    private float score = 0;

    public CustomRatingBar(Context context) {
        this(context, null);
    }

    public CustomRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // Converts 20 dp to pixels: at a density of 2 each star is 40 px with 4 px margins on each
        // side.
        int size = (int) (20 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < STARS; i++) {
            // Copied on each pass so each listener keeps its own value, 1 for the first star and 5
            // for the last.
            final int value = i + 1;
            ImageView star = new ImageView(context);
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(size / 10, 0, size / 10, 0);
            star.setLayoutParams(params);
            star.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isEnabled()) {
                        setScore(value);
                    }
                }
            });
            addView(star);
        }
        // Paints all stars off, because a score of 0 lights none.
        setScore(0);
    }

    /**
     * Not gated by isEnabled and not clamped, so code can set any score: 7 lights all five and
     * getScore returns 7.
     */
    public void setScore(float score) {
        this.score = score;
        // Star i is lit when i + 0.5 <= score, so 3.5 lights four stars (thresholds 0.5 to 3.5)
        // while 3.4 lights three.
        for (int i = 0; i < STARS; i++) {
            // A half star or more counts as a whole one.
            int color = i + 0.5f <= score ? R.color.star_on : R.color.star_off;
            ((ImageView) getChildAt(i)).setImageDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), color)));
        }
    }

    public float getScore() {
        return score;
    }
}
