/*
 * Runs a credits screen whose balance is kept in SFun under "main". The balance rises by 15 on the
 * first rate click and on the first rewarded-video click, and by each package's amount once a
 * package from MoreActivity's parallel pkg_data/pkg_amount lists is found installed. onCreate
 * loads an interstitial and a rewarded video, wires the buttons and starts installPoll, which
 * re-posts itself every 5 seconds on mHandler until onDestroy removes it. get_pf_value caches the
 * balance text and is re-read after every write, so the click handlers and the poll add to the
 * latest stored value. Opening MoreActivity may first show the interstitial through AdShow,
 * depending on the balance and a stored date.
 */
package com.calvatia.ringing.flashlight.myapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvatia.ringing.flashlight.MainActivity;
import com.calvatia.ringing.flashlight.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class AdRemove extends Activity implements RewardedVideoAdListener {


    /**
     * Created on the UI thread in onCreate, so installPoll runs there too and may update
     * credit_value directly.
     */
    private Handler mHandler;
    private TextView credit_value;
    private ProgressDialog progressDialog;
    private InterstitialAd mInterstitialAd;
    private SFun sfun;
    /**
     * get_pf_value holds the balance as decimal text, and an empty string is read as zero credits.
     */
    private String get_pf_value, match_date;
    private RewardedVideoAd mRewardedVideoAd;
    /**
     * Set once in onCreate to the creation instant, time of day included; the More button compares
     * against this value, not against the time of the click.
     */
    private Date today_date;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ad_remove_list);
        mInterstitialAd = new InterstitialAd(AdRemove.this);
        // Set the ad unit ID for the interstitial ad
        mInterstitialAd.setAdUnitId(Glob.Interstitial);
        // The interstitial is requested once here; AdShow only shows it when isLoaded reports true
        // at click time.
        mInterstitialAd.loadAd(new AdRequest.Builder().build());


        // Use an activity context to get the rewarded video instance.
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        mRewardedVideoAd.setRewardedVideoAdListener(this);
        loadRewardedVideoAd();
        progressDialog = new ProgressDialog(this);

        ImageView img_banner = (ImageView) findViewById(R.id.img_banner);
        ImageView img_back = (ImageView) findViewById(R.id.img_back);
        credit_value = (TextView) findViewById(R.id.credit_value);
        sfun = new SFun(this);

        String rate_check = sfun.getVar("rate");
        if (rate_check.equals("")) {

        }

        String reward__check = sfun.getVar("reward");
        if (reward__check.equals("")) {

        }


        String date_check = sfun.getVar("date_pref");
        if (date_check.equals("")) {

        }

        // The balance is shown as stored; later changes reach the text view through installPoll.
        get_pf_value = sfun.getVar("main");
        credit_value.setText(get_pf_value);

        Calendar cal = GregorianCalendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.DAY_OF_YEAR, 0);
        today_date = cal.getTime();


        mHandler = new Handler();
        // Starts the 5-second poll that credits newly installed packages; installPoll re-posts
        // itself on every run.
        mHandler.postDelayed(installPoll, 5000);
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(i);
            }
        });
        ImageView img_more = (ImageView) findViewById(R.id.img_more);
        img_more.setOnClickListener(new View.OnClickListener() {
            Date oldDate;

            @Override
            public void onClick(View v) {
                // These Glob statics are cleared before every navigation path below.
                Glob.package_amount = "0";
                Glob.package_data = "";
                Glob.isAppInstalled = false;

                // The empty check comes first, so Integer.valueOf never receives "". With 100 or
                // more credits the ad is gated by a seven-day date; below that it shows whenever
                // the device is online and the ad is loaded.
                if (!get_pf_value.equals("") && Integer.valueOf(get_pf_value) >= 100) {


                    if (Integer.valueOf(get_pf_value) >= 100) {


                        // On the first click with 100 or more credits, a date seven days ahead is
                        // stored as Date.toString text and date_pref is set, so later clicks reuse
                        // that same date.
                        String date_check1 = sfun.getVar("date_pref");
                        if (date_check1.equals("")) {


                            Calendar cal = GregorianCalendar.getInstance();
                            cal.setTime(new Date());

                            cal.add(Calendar.DAY_OF_YEAR, 7);
                            Date t_date = cal.getTime();
                            String afterDate = t_date + "";


                            sfun.setVar("after_dater", afterDate);
                            sfun.setVar("date_pref", "1");


                        }
                        String mydate = sfun.getVar("after_dater");
                        // The stored text is parsed with an English pattern laid out like
                        // Date.toString output; the English locale lets day and month names parse
                        // whatever the device language.
                        SimpleDateFormat src = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzzz yyyy", Locale.ENGLISH);
                        try {
                            oldDate = src.parse(mydate);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }


                        // Example: a first qualifying click at noon on day D stores noon on D+7.
                        // The ad reappears only if this screen was opened at or after that
                        // instant; otherwise MoreActivity opens directly.
                        if (today_date.equals(oldDate) || today_date.after(oldDate)) {

                            if (mInterstitialAd.isLoaded() && mInterstitialAd != null) {
                                // AdShow shows the ad only after its 1.1-second delay, so the
                                // listener set next is in place before the ad can close, and
                                // MoreActivity opens from onAdClosed.
                                new AdShow().execute();
                                mInterstitialAd.setAdListener(new AdListener() {
                                    @Override
                                    public void onAdClosed() {
                                        super.onAdClosed();

                                        Intent i = new Intent(AdRemove.this, MoreActivity.class);
                                        startActivity(i);
                                    }


                                });

                            } else {
                                Intent i = new Intent(AdRemove.this, MoreActivity.class);
                                startActivity(i);


                            }

                        } else {

                            Intent i = new Intent(AdRemove.this, MoreActivity.class);
                            startActivity(i);

                        }

                    }
                } else {
                    // When offline, or when no ad is loaded, MoreActivity opens straight away.
                    if (Glob.isOnline(AdRemove.this)) {
                        if (mInterstitialAd.isLoaded() && mInterstitialAd != null) {
                            new AdShow().execute();
                            mInterstitialAd.setAdListener(new AdListener() {
                                @Override
                                public void onAdClosed() {
                                    super.onAdClosed();
                                    Intent i = new Intent(AdRemove.this, MoreActivity.class);
                                    startActivity(i);
                                }

                            });

                        } else {
                            Intent i = new Intent(AdRemove.this, MoreActivity.class);
                            startActivity(i);

                        }


                    } else {
                        Intent i = new Intent(AdRemove.this, MoreActivity.class);
                        startActivity(i);
                    }

                }


            }

        });


        ImageView img_share = (ImageView) findViewById(R.id.img_share);
        img_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any failure to build or start the share chooser is ignored.
                try {
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.putExtra(Intent.EXTRA_SUBJECT, "Mobile Number Tracker");
                    String sAux = "http://play.google.com/store/apps/details?id=" + getPackageName();
                    i.putExtra(Intent.EXTRA_TEXT, sAux);
                    startActivity(Intent.createChooser(i, "choose one"));
                } catch (Exception e) {
                }
            }
        });

        ImageView img_rate = (ImageView) findViewById(R.id.img_rate);
        img_rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String rate_check = sfun.getVar("rate");
                // An empty "rate" flag means the 15-credit rating bonus has not been granted yet.
                if (rate_check.equals("")) {

                    // Example: a balance of "40" becomes 55 and is stored under "main". The credit
                    // is granted before the store opens, whether or not the device is online.
                    if (get_pf_value.equals("")) {
                        get_pf_value = "0";
                        int cur_amunt = Integer.valueOf(get_pf_value);
                        Glob.Total_amount_val = cur_amunt + 15;
                    } else {
                        int cur_amunt = Integer.valueOf(get_pf_value);
                        Glob.Total_amount_val = cur_amunt + 15;
                    }

                    sfun.setVar("main", String.valueOf(Glob.Total_amount_val));
                    get_pf_value = sfun.getVar("main");


                    if (Glob.isOnline(AdRemove.this)) {
                        final String appPackageName = getPackageName();
                        Uri uri = Uri.parse("market://details?id=" + appPackageName);
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        // The market scheme is tried first; if no app handles it,
                        // ActivityNotFoundException falls back to the web store URL.
                        try {
                            startActivity(goToMarket);

                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                        }

                    } else {
                        Toast.makeText(AdRemove.this, "No Internet Conection Available", Toast.LENGTH_SHORT).show();
                    }

                    // The flag is set after the first attempt, so later clicks only open the
                    // store.
                    sfun.setVar("rate", "1");
                } else {

                    if (Glob.isOnline(AdRemove.this)) {
                        final String appPackageName = getPackageName();
                        Uri uri = Uri.parse("market://details?id=" + appPackageName);
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            startActivity(goToMarket);
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                        }

                    } else {
                        Toast.makeText(AdRemove.this, "No Internet Conection Available", Toast.LENGTH_SHORT).show();
                    }

                }
            }
        });

        ImageView img_ad = (ImageView) findViewById(R.id.img_ad);
        img_ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String reward__check = sfun.getVar("reward");
                if (reward__check.equals("")) {

                    // The 15 credits are added as soon as show() is called, not in onRewarded.
                    if (mRewardedVideoAd != null && mRewardedVideoAd.isLoaded()) {
                        mRewardedVideoAd.show();

                        if (get_pf_value.equals("")) {
                            get_pf_value = "0";
                            int cur_amunt = Integer.valueOf(get_pf_value);
                            Glob.Total_amount_val = cur_amunt + 15;
                        } else {
                            int cur_amunt = Integer.valueOf(get_pf_value);
                            Glob.Total_amount_val = cur_amunt + 15;
                        }
                        sfun.setVar("main", String.valueOf(Glob.Total_amount_val));
                        get_pf_value = sfun.getVar("main");
                    }
                    // The flag is set even when no video was loaded, so only the first click can
                    // ever grant these credits.
                    sfun.setVar("reward", "1");
                } else {

                    // After the first click the video still plays but adds nothing to the balance.
                    if (mRewardedVideoAd != null && mRewardedVideoAd.isLoaded()) {
                        mRewardedVideoAd.show();

                    }

                }
            }
        });


    }


    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and that
     * maps to false.
     */
    public boolean appInstalledOrNot(String packageName) {
        PackageManager pm = getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    private final Runnable installPoll = new Runnable() {
        public void run() {

            get_pf_value = sfun.getVar("main");

            // The loop walks backwards so that removing entry i does not shift the entries not yet
            // visited.
            for (int i = MoreActivity.pkg_data.size() - 1; i >= 0; i--) {

                // Example: a balance of "20" plus an installed package with amount "30" gives 50.
                // The entry then leaves both lists, so each listed package is credited once.
                if (appInstalledOrNot(MoreActivity.pkg_data.get(i))) {
                    if (get_pf_value.equals("")) {
                        get_pf_value = "0";
                        int cur_amunt = Integer.valueOf(get_pf_value);
                        Glob.Total_amount_val = cur_amunt + Integer.parseInt(MoreActivity.pkg_amount.get(i));
                    } else {
                        int cur_amunt = Integer.valueOf(get_pf_value);
                        Glob.Total_amount_val = cur_amunt + Integer.parseInt(MoreActivity.pkg_amount.get(i));
                    }
                    // remove by index so the parallel lists stay aligned when values repeat
                    MoreActivity.pkg_data.remove(i);
                    MoreActivity.pkg_amount.remove(i);


                    sfun.setVar("main", String.valueOf(Glob.Total_amount_val));
                    // The next package found in this poll adds to what was just stored.
                    get_pf_value = sfun.getVar("main");
                }


            }

            // The balance is re-read so the display matches storage even when no package was
            // credited.
            get_pf_value = sfun.getVar("main");

            credit_value.setText(get_pf_value);

            mHandler.postDelayed(installPoll, 5000);
        }

    };

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdClosed() {
        // The video is reloaded after each close, so the next click can find one ready.
        loadRewardedVideoAd();
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {

    }

    @Override
    public void onRewardedVideoAdLoaded() {

    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewarded(RewardItem rewardItem) {

    }

    @Override
    public void onRewardedVideoStarted() {

    }

    /**
     * The request is skipped when a video is already loaded, so closing and onCreate never stack
     * duplicate loads.
     */
    private void loadRewardedVideoAd() {
        if (!mRewardedVideoAd.isLoaded()) {

            mRewardedVideoAd.loadAd("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
                    new AdRequest.Builder().build());

        }

    }

    /**
     * Shows a progress dialog, waits about 1.1 seconds off the UI thread, then dismisses the
     * dialog and shows the interstitial back on the UI thread.
     */
    private class AdShow extends AsyncTask<String, Void, String> {

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected String doInBackground(String... params) {

            try {
                Thread.sleep(1100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            mInterstitialAd.show();

        }


        @Override
        protected void onPreExecute() {
            progressDialog.show();
            progressDialog.setMessage("Showing Ads....");
        }

    }


    @Override
    public void onPause() {
        super.onPause();
        // Pausing and resuming are forwarded so the rewarded video follows this activity's
        // lifecycle.
        mRewardedVideoAd.pause();
    }


    @Override
    public void onResume() {
        super.onResume();
        mRewardedVideoAd.resume();
    }


    @Override
    public void onDestroy() {
        // The poll ends with the screen; a new screen starts its own.
        mHandler.removeCallbacks(installPoll);
        // The reference is cleared after destroy, so the rewarded ad is destroyed at most once.
        if (mRewardedVideoAd != null) {
            mRewardedVideoAd.destroy();
            mRewardedVideoAd = null;
        }
        super.onDestroy();


    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back does not finish this activity; MainActivity is started on
        // top of it instead, as with img_back.
        Intent i = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(i);
    }
}
