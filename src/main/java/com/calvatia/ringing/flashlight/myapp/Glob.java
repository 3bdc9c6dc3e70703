package com.calvatia.ringing.flashlight.myapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calvatia.ringing.flashlight.R;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

/**
 * Shared state and helpers of the screens: ad unit ids, the feed addresses, the chosen theme
 * background and the credit bookkeeping of the offers.
 */
public class Glob {

    public static String Interstitial = "interstitial";
    public static String fb_Native = "native";

    /**
     * Feed addresses. The system property "flashlight.feed" sets where the feeds are served; by
     * default this machine's stub feed (stubs/feed served on port 8000).
     */
    public static String feed_base = System.getProperty("flashlight.feed", "http://localhost:8000");
    public static String app_data_service = feed_base + "/apps.json";
    public static String link = feed_base + "/offers.json";

    public static Bitmap bg_theme;
    public static int Total_amount_val;
    public static String package_data = "";
    public static String package_amount = "0";
    public static String package_app_name = "";
    public static boolean isAppInstalled;
    /** Installed package names, filled before each offer fetch. */
    public static ArrayList<String> arrayLi = new ArrayList<String>();
    /** Offer packages already taken. */
    public static ArrayList<String> down_list = new ArrayList<String>();

    @SuppressWarnings("deprecation")
    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void loadGoogleBanner(Activity activity, RelativeLayout container) {
        AdView adView = new AdView(activity);
        container.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Loads a native ad and shows it in container once it has loaded.
     */
    public static void AddNativeFbCode(final Context context, final LinearLayout container, String placementId,
                                       final NativeAdView.Type type) {
        final NativeAd nativeAd = new NativeAd(context, placementId);
        nativeAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded(Ad ad) {
                container.addView(NativeAdView.render(context, nativeAd, type));
            }

            @Override
            public void onError(Ad ad, AdError error) {
                Log.w("Glob", "native ad: " + error.getErrorMessage());
            }
        });
        nativeAd.loadAd();
    }

    /**
     * Explains why notification access is needed (answering from the call screen) and opens the
     * notification-listener settings.
     */
    public static void dialouge_Notification(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.auto_start)
                .setMessage(R.string.notification_access)
                .setPositiveButton(R.string.open_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                    }
                })
                .setNegativeButton(R.string.back, null)
                .show();
    }
}
