/*
 * Shows the selected theme background full size, along with a Facebook native ad in its container.
 */
package com.calvatia.ringing.flashlight;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calvatia.ringing.flashlight.myapp.Glob;
import com.facebook.ads.NativeAdView;

public class Settheme extends Activity {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_theme);
        Glob.AddNativeFbCode(getApplication(), (LinearLayout) findViewById(R.id.native_ad_container), Glob.fb_Native, NativeAdView.Type.HEIGHT_120);

        ImageView img_bg_single = (ImageView) findViewById(R.id.img_bg_single);
        // Displays the bitmap held in the static Glob.bg_theme; a null there leaves the image
        // empty.
        img_bg_single.setImageBitmap(Glob.bg_theme);
    }       
}
