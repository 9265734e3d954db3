/*
 * A plain View that spins using the rotate_counter_clockwise animation from the moment it is
 * constructed. Its visibility setter restarts the spin when the view becomes VISIBLE. It stops the
 * spin only on a change from VISIBLE to GONE, so a change to INVISIBLE leaves the rotation
 * attached.
 */
package com.dranetec.android.everform.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.dranetec.android.everform.R;

public class ProgressCircle extends View {

    public ProgressCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        startProgressAnimation();
    }

    public ProgressCircle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        startProgressAnimation();
    }

    @Override
    public void setVisibility(int visibility) {
        final int oldVisibility = getVisibility();

        if ((oldVisibility != VISIBLE) && (visibility == VISIBLE)) {
            startProgressAnimation();
        } else if ((oldVisibility == VISIBLE) && (visibility == GONE)) {
            stopProgressAnimation();
        }

        super.setVisibility(visibility);
    }

    private void startProgressAnimation() {
        final Animation anim = AnimationUtils.loadAnimation(getContext(),
                R.anim.rotate_counter_clockwise);
        // Fill is turned off so the rotated state is not kept once the animation ends.
        anim.setFillEnabled(false);
        anim.setFillAfter(false);
        startAnimation(anim);
    }

    private void stopProgressAnimation() {
        final Animation anim = getAnimation();
        if (anim != null) {
            anim.cancel();
        }

        // A zero-length alpha animation is started in place of the rotation, so it becomes the
        // view's current animation.
        final Animation dummy = new AlphaAnimation(0.0f, 0.0f);
        dummy.setDuration(0);
        dummy.setRepeatCount(0);
        startAnimation(dummy);
    }

}
