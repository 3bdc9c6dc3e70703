/*
 * Stand-in for the Facebook Audience Network SDK: the served one reaches for its ad network when
 * it loads, so it is not used. No ad network is behind this one: a load succeeds with a blank ad.
 */
package com.facebook.ads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class NativeAdView {

    public enum Type {
        HEIGHT_100(100),
        HEIGHT_120(120);

        private final int height;

        Type(int height) {
            this.height = height;
        }

        public int getHeight() {
            return height;
        }
    }

    /**
     * A blank view as tall as the type says, in dp.
     */
    public static View render(Context context, NativeAd ad, Type type) {
        View view = new View(context);
        int px = (int) (type.getHeight() * context.getResources().getDisplayMetrics().density);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px));
        return view;
    }
}
