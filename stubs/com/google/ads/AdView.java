/*
 * Stand-in for the AdMob SDK's banner view, which is not served: a banner-sized grey box that
 * loads no ads.
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {

    private final AdSize mAdSize;

    public AdView(Activity activity, AdSize adSize, String adUnitId) {
        super(activity);
        mAdSize = adSize;
        setBackgroundColor(Color.LTGRAY);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension((int) (mAdSize.width * density), (int) (mAdSize.height * density));
    }

    /** Loads nothing: the placeholder stays as it is. */
    public void loadAd(AdRequest request) {
    }
}
