/*
 * Stand-in for the Google Mobile Ads SDK (the served 8.4.0 lacks reward.*, newer ones need AndroidX
 * and Play services). No ad network is behind it: a load succeeds at once with a blank ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/**
 * A banner: a blank view, 50 dp high.
 */
public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), (int) (50 * getResources().getDisplayMetrics().density));
    }

    public void loadAd(AdRequest request) {
    }
}
