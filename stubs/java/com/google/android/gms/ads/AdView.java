/*
 * Stand-in for the Google Mobile Ads SDK (the served 8.4.0 lacks reward.*, newer ones need AndroidX
 * and Play services). No ad network is behind it: a load succeeds at once with a blank ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/**
 * A banner: a blank view.
 */
public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    public void loadAd(AdRequest request) {
    }
}
