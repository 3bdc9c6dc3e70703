/*
 * Shows the flashlight settings screen as a fragment and saves each choice to shared preferences
 * as soon as it changes. onCreateView builds everything: ads, a rate-app prompt driven by counters
 * in the "mypref" file, checkbox rows, and the auto-off timer dialog. It then loads saved values
 * and attaches the check listeners. The field prefs points at the "data1" file first and at the
 * default preference file afterwards, so every later write lands in the default file. The call and
 * SMS toggles also write through SharePreferenceUtils. A BillingProcessor tracks the ad-removal
 * purchase through the IBillingHandler callbacks until onDestroy releases it.
 */
package com.calvatia.ringing.flashlight;

import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatSeekBar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.calvatia.ringing.flashlight.myapp.Glob;
import com.facebook.ads.NativeAdView;
import com.google.firebase.analytics.FirebaseAnalytics;

public class SettingActivity extends Fragment implements BillingProcessor.IBillingHandler {

    private static Context context;
    private TextView offTimerSub;
    private ImageView back;
    private SharedPreferences prefs;
    private Vibrator vibe;
    /**
     * Snapshot of the default preferences taken in onCreateView; used only to set the initial
     * checkbox states.
     */
    boolean autoOn;
    boolean persist;
    boolean vibro;
    /**
     * Auto-off minutes in the range 1..61, where 61 means no limit. The initial 1 is replaced at
     * view creation before the dialog can open.
     */
    private int currOffToutInMin = 1;
    private boolean incomingOn;
    private boolean smsOn;
    boolean readyToPurchase = false;
    /**
     * Created in onCreateView and released in onDestroy; onActivityResult and the purchase
     * callbacks assume it already exists.
     */
    private BillingProcessor billingP;
    private boolean isCall;
    private boolean isSMS;
    /**
     * Shared editor that is reassigned: first to the "data1" file, then to the "mypref" file each
     * time the rate counters are written.
     */
    private SharedPreferences.Editor editor;
    public static final String mypreference = "mypref";
    /**
     * Holds the rate-dialog keys: "Counter_Later_Now", the visit counter "iii" and the
     * Sure_Rate_Now marker.
     */
    private SharedPreferences pref;
    // "Rate now" stores this key and its presence stops the dialog, so both names hold it.
    private String Sure_Rate_Now = "Sure_Rate_Now";
    private String Counter_Name_Later_Now = Sure_Rate_Now;
    private PropertyValuesHolder[] propertyValues;
    private FirebaseAnalytics mFirebaseAnalytics;
    private View view;
    private LinearLayout adnative;
    private RelativeLayout sttng_off_timer;
    /**
     * Input of decodeK; only that method reads it.
     */
    private String myStrng = "MIIBIjSFGuRhkg2EmiibiJanbGKQHKIg9W0baqefaaocaq8amiibcGkcaqeaNqTlcksa/dbgV/ETZw2S95ExoobNgs0SctJaT5OgLagxYgQs4CT5mgb7YDP1wJuJxFdOhMm/17njwQUDFtbF17hM5vX9TFhkzX6b56h0KtpJZwS0q4rTXtPgPc4xdY0AsbPHRSWbRmb/zN/MSHUjnrxwfWjkLUSEvQ4AOB3BdW2XbIA/2LKSTZlYKJ3zFY8TJDm4OtTg/A0MaEhe4VTy91in9x4O4qZTpP+zUlzzmE8Kdon5SJtSKrUncwu3TcWQu/+27Xxx6N1VBU+3YXQkxCWrSiPuLNvAAiBvDSFTjymMMUN3bZ2pvCnR4dJxB84lJb96Ze1kY0FAypPeC6nK4qidaqab";

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // The Up/Home arrow leaves settings the same way as an explicit back: by
                // restarting MainActivity.
                backToMain();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Drops the 16-character prefix and swaps the letter case of the rest
    private String decodeK() {
        // Works on raw bytes, so only ASCII letters change, e.g. 'a' (97) becomes 97 - 97 + 65 =
        // 65, which is 'A'. Digits, '+' and '/' pass through unchanged.
        byte[] sk = myStrng.substring(16).getBytes();
        for (int cs = 0; cs < sk.length; cs++) {
            if (sk[cs] >= LOWER_A && sk[cs] <= LOWER_Z) {
                sk[cs] = (byte) (sk[cs] - LOWER_A + UPPER_A);
            } else if (sk[cs] >= UPPER_A && sk[cs] <= UPPER_Z) {
                sk[cs] = (byte) (sk[cs] - UPPER_A + LOWER_A);
            }
        }
        return new String(sk);
    }

    /**
     * ASCII codes of 'a', 'z', 'A' and 'Z', used as the letter ranges in decodeK.
     */
    private static final int LOWER_A = 97;
    private static final int LOWER_Z = 122;
    private static final int UPPER_A = 65;
    private static final int UPPER_Z = 90;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.activity_settings, container, false);
        adnative = (LinearLayout) view.findViewById(R.id.native_ad_container);
         // Fills the container with a native ad 100 dp high, and the next lines add a banner into
         // adView.
         Glob.AddNativeFbCode(getActivity(), adnative, Glob.fb_Native, NativeAdView.Type.HEIGHT_100);
        RelativeLayout adView = (RelativeLayout) view.findViewById(R.id.adView);

         Glob.loadGoogleBanner(getActivity(), adView);
       //Code to get the instance of FirebaseAnalytics
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());


        vibe = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        // This "data1" handle is replaced later in this method, so it is used only until then.
        prefs = getContext().getSharedPreferences("data1", Context.MODE_PRIVATE);
        editor = prefs.edit();

        // These lines of code for Rate app
        pref = getActivity().getSharedPreferences(mypreference, Context.MODE_PRIVATE);
        // Stays 0 until "Rate now" stores 5, so before that, visits never increments and "iii" is
        // removed on every open.
        int mCounter_Later_Now = pref.getInt("Counter_Later_Now", 0); // Getting Integer

        int visits = pref.getInt("iii", 0); // for Counter
        // After a rating, each screen open raises "iii" by one: 1, 2, 3, 4, 5. Once it reaches the
        // counter it is removed, starting the cycle again.
        if (visits < mCounter_Later_Now) {
            visits++;
            editor = pref.edit();
            editor.putInt("iii", visits);  // Name,value
            editor.commit();
        } else { // Remove
            editor = pref.edit();
            editor.remove("iii");
            editor.commit();
        }

        int mCounter_iii_Now = pref.getInt("iii", 0); // Getting Integer

        // With no Sure_Rate_Now marker (never rated, or the file was cleared), the prompt appears
        // on every open, half a second later.
        if (!pref.contains(Sure_Rate_Now)) {
            Handler h = new Handler();
            h.postDelayed(new RateDialogRunnable(), 500);
        }

        // On the fifth open after a rating, the whole "mypref" file is cleared and the prompt is
        // shown again. The clear also removes the marker, so later opens show it through the check
        // above.
        if (mCounter_iii_Now == 5) {
            editor = pref.edit();
            editor.clear();
            editor.commit();
            Handler h = new Handler();
            h.postDelayed(new RateDialogRunnable(), 500);
        }

        AppCompatCheckBox cb_auto_on = (AppCompatCheckBox) view.findViewById(R.id.cb_auto_on);
        AppCompatCheckBox cb_foreground = (AppCompatCheckBox) view.findViewById(R.id.cb_foreground);
        AppCompatCheckBox cb_vibro = (AppCompatCheckBox) view.findViewById(R.id.cb_vibro);
        AppCompatCheckBox incoming_on = (AppCompatCheckBox) view.findViewById(R.id.incoming_on);
        AppCompatCheckBox sms_on = (AppCompatCheckBox) view.findViewById(R.id.sms_on);

        //check Setting Click for off timer
        sttng_off_timer = (RelativeLayout) view.findViewById(R.id.sttng_off_timer);
        sttng_off_timer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder
                        (getContext(), R.style.MyAlertDialogStyle);

                View dialogView = getLayoutInflater().inflate(R.layout.dialog_off_tout, null);
                dialogBuilder.setView(dialogView);

                final AppCompatSeekBar seekBar = (AppCompatSeekBar) dialogView.findViewById(R.id.tmout_seekbar);
                final TextView tmoutTview = (TextView) dialogView.findViewById(R.id.tv_custom_tmout);
                // Progress 0..60 maps to 1..61 minutes (progress + 1). The top value, 61, is shown
                // as infinity.
                seekBar.setMax(60);

                // Example: a stored 61 equals max + 1, so the label shows "∞" instead of "61
                // minutes".
                if (currOffToutInMin != seekBar.getMax() + 1) {
                    tmoutTview.setText(currOffToutInMin + " " + getString(R.string.minutes));
                } else tmoutTview.setText("\u221E");

                // Converts minutes back to progress, e.g. 5 minutes becomes position 4.
                seekBar.setProgress(currOffToutInMin - 1);

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        int minutes_val = progress + 1;
                        if (minutes_val != seekBar.getMax() + 1) {
                            tmoutTview.setText(minutes_val + " " + getString(R.string.minutes));
                        } else tmoutTview.setText("\u221E");
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                dialogBuilder.setTitle(getString(R.string.auto_off_title));
                dialogBuilder.setPositiveButton(R.string.set, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // Saved only on "Set". Dragging the bar changes just the label, and "Back"
                        // discards the change.
                        currOffToutInMin = seekBar.getProgress() + 1;

                        prefs.edit().putInt("off_tout", currOffToutInMin).apply();

                        // The summary row uses the same 61-means-infinity rule as the dialog
                        // label.
                        offTimerSub.setText(getString(R.string.auto_off_dscrptn) + " "
                                + (currOffToutInMin == 60 + 1 ? "\u221E" : ("" + currOffToutInMin))
                                + " " + getString(R.string.minutes));
                    }
                });
                dialogBuilder.setNegativeButton(R.string.back, null);
                AlertDialog b = dialogBuilder.create();
                b.show();

            }
        });

        // Assigned after the timer listener is created but before any click can run it, so the
        // positive button finds it set.
        offTimerSub = (TextView) view.findViewById(R.id.offtimer_dscrptn);

        RelativeLayout vibroLay = (RelativeLayout) view.findViewById(R.id.sttng_vibro);

        RelativeLayout autoOnLay = (RelativeLayout) view.findViewById(R.id.sttng_auto_on);
        RelativeLayout ghostLay = (RelativeLayout) view.findViewById(R.id.sttng_ghost);
        RelativeLayout incomingcallLay = (RelativeLayout) view.findViewById(R.id.incoming_auto_on);
        RelativeLayout smsLay = (RelativeLayout) view.findViewById(R.id.sms_auto_on);

        RelativeLayout autostartLay = (RelativeLayout) view.findViewById(R.id.sttng_auto_start);

        autostartLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Glob.dialouge_Notification(getActivity());
            }
        });

        // Without a camera flash the auto-on and ghost rows are hidden. Their checkboxes are still
        // loaded and listened to below.
        if (getContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {

            autoOnLay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cb_auto_on.toggle();
                }
            });

            ghostLay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cb_foreground.toggle();
                }
            });
        } else {
            autoOnLay.setVisibility(View.GONE);
            ghostLay.setVisibility(View.GONE);
        }


        // Each row forwards its click to its checkbox. The toggle then fires the check listener
        // attached at the end of this method.
        vibroLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cb_vibro.toggle();
            }
        });

        incomingcallLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                incoming_on.toggle();
            }
        });

        smsLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sms_on.toggle();
            }
        });

        // From here on, prefs is the default preference file instead of "data1". The listeners and
        // the timer dialog run later, so what they write through prefs goes to this file.
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        autoOn = prefs.getBoolean("auto_on", true);
        persist = prefs.getBoolean("persistence", true);
        vibro = prefs.getBoolean("vibro_fback", true);
        incomingOn = prefs.getBoolean("incoming_call", true);
        smsOn = prefs.getBoolean("Sms", true);

        // Defaults to 5 minutes when nothing has been saved.
        currOffToutInMin = prefs.getInt("off_tout", 5);

        cb_auto_on.setChecked(autoOn);
        cb_foreground.setChecked(persist);
        cb_vibro.setChecked(vibro);

        incoming_on.setChecked(incomingOn);
        sms_on.setChecked(smsOn);


        // Writes the saved purchase flag back unchanged and prepares the scale holders.
        updatePurchasedUI(prefs.getBoolean("noads_prchsd", false));


        // Receives decodeK's result. Its callbacks (onBillingInitialized and the others) arrive on
        // this fragment.
        billingP = new BillingProcessor(getContext(), decodeK(), this);

        String strBgn = getString(R.string.auto_off_dscrptn);

        // Example: 5 gives "<description> 5 <minutes>", and 61 gives "<description> ∞ <minutes>".
        offTimerSub.setText(strBgn + " " + (currOffToutInMin == 60 + 1 ? "\u221E" : ("" + currOffToutInMin))
                + " " + getString(R.string.minutes));


        // Listeners are attached only after setChecked, so loading saved values does not rewrite
        // preferences, vibrate or log analytics events.
        cb_auto_on.setOnCheckedChangeListener(new AutoOnCheckListener());
        cb_foreground.setOnCheckedChangeListener(new PersistCheckListener());
        cb_vibro.setOnCheckedChangeListener(new VibroCheckListener());
        incoming_on.setOnCheckedChangeListener(new IncomingCheckListener());
        sms_on.setOnCheckedChangeListener(new SmsCheckListener());

        return view;
    }




    /**
     * Posted with a delay, so it checks isAdded before using the host activity.
     */
    class RateDialogRunnable implements Runnable {
        @Override
        public void run() {
            // The screen may have been left within the delay.
            if (isAdded()) ShowRateDialog(getActivity());
        }
    }

    /**
     * Refreshes the cached field from the "data1" file on each call.
     */
    public boolean isCall() {
        isCall = SharePreferenceUtils.getInstance(getContext()).isCall();
        return isCall;
    }

    public void setCall(boolean isCall) {
        this.isCall = isCall;
        // Written where CallEvent reads it: SharePreferenceUtils, file "data1".
        SharePreferenceUtils.getInstance(getContext()).setCall(isCall);
    }

    public boolean isSMS() {
        isSMS = SharePreferenceUtils.getInstance(getContext()).isSMS();
        return isSMS;
    }

    public void setSMS(boolean isSMS) {
        this.isSMS = isSMS;
        SharePreferenceUtils.getInstance(getContext()).setSMS(isSMS);
    }



    /**
     * Reads from whatever file prefs points to at call time; after onCreateView that is the
     * default preferences.
     */
    public boolean isOnOff() {
        return prefs.getBoolean("flash_alert", true);
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Starts MainActivity with the "sttngs_back" extra, turns off the transition animation and
     * finishes the host activity, so settings does not stay on the back stack.
     */
    public void backToMain() {
        Intent data = new Intent();
        data.putExtra("sttngs_back", true);
        data.setClass(getContext(), MainActivity.class);
        startActivity(data);
        getActivity().overridePendingTransition(0, 0); //0 for no animation
        getActivity().finish();
    }

    @Override
    public void onDestroy() {
        if (billingP != null) {
            billingP.release();
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing library gets the result first; only results it does not consume reach the
        // fragment's default handling.
        if (!billingP.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        // Only the product "real.flash.adsoff" sets the no-ads flag; other product IDs are
        // ignored.
        if (productId.equals("real.flash.adsoff")) updatePurchasedUI(true);
    }

    /**
     * Stores the purchase state in prefs with apply, so the write is asynchronous. It then builds
     * a pair of 0.98 scale holders in propertyValues.
     */
    public void updatePurchasedUI(boolean purResult) {

        prefs.edit().putBoolean("noads_prchsd", purResult).apply();

        propertyValues = new PropertyValuesHolder[2];

        propertyValues[0] = PropertyValuesHolder.ofFloat("scaleX", 0.98f);

        propertyValues[1] = PropertyValuesHolder.ofFloat("scaleY", 0.98f);


    }

    @Override
    public void onPurchaseHistoryRestored() {
        // Re-derives the flag from the restored history, so it can also become false.
        updatePurchasedUI(billingP.isPurchased("real.flash.adsoff"));
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {

    }

    @Override
    public void onBillingInitialized() {
        // Requests owned purchases before marking the processor ready. The results come back
        // through onPurchaseHistoryRestored.
        billingP.loadOwnedPurchasesFromGoogle();

        readyToPurchase = true;
    }

    class VibroCheckListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            prefs.edit().putBoolean("vibro_fback", isChecked).apply();
            // A 25 ms buzz only when vibration is enabled, as a sample of the feedback.
            if (isChecked) vibe.vibrate(25);
        }
    }

    class AutoOnCheckListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            // Saved to the default file, then logged as a select-content analytics event.
            prefs.edit().putBoolean("auto_on", checked).apply();
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "cb_auto_on");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "AutoON");
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "checkbox");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }
    }

    class PersistCheckListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            prefs.edit().putBoolean("persistence", checked).apply();
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "cb_foreground");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "GhostMode");
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "checkbox");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }
    }

    class IncomingCheckListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            // Kept in two places: "incoming_call" in the default file, and "call" in "data1"
            // through setCall. SmsCheckListener does the same with "Sms" and "sms".
            prefs.edit().putBoolean("incoming_call", checked).apply();
            setCall(checked);
        }
    }

    class SmsCheckListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            prefs.edit().putBoolean("Sms", checked).apply();
            setSMS(checked);
        }
    }


    /**
     * Builds the custom rating dialog with a transparent window. Only "Rate now" writes
     * preferences; "later" and close just dismiss.
     */
    private void ShowRateDialog(Context ctx) {
        final Dialog dialog = new Dialog(ctx);
        dialog.setContentView(R.layout.app_rate);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Touches outside the dialog do not close it, so the user must pick a button. Back can
        // still cancel it.
        dialog.setCanceledOnTouchOutside(false);

        TextView rate_now = (TextView) dialog.findViewById(R.id.rate_now);
        RatingBar rate_bar = (RatingBar) dialog.findViewById(R.id.rate_bar);
        TextView later = (TextView) dialog.findViewById(R.id.rate_later);
        ImageView dialog_close = (ImageView) dialog.findViewById(R.id.dialog_close);
        // The bar is preset to five stars, and its value is never read.
        rate_bar.setRating(5f);
        rate_now.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("WrongConstant")
            @Override
            public void onClick(View v) {

                // Counter 5 and the marker are committed before the store is opened, so the
                // five-visit cycle starts even if the launch fails.
                try {
                    editor = pref.edit();
                    editor.putInt("Counter_Later_Now", 5); // Storing Integer
                    editor.putString(Counter_Name_Later_Now, "true");
                    editor.commit(); // commit changes

                    // Opens the app's store page through a market: URI. Any exception, such as no
                    // handler for it, is swallowed.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getPackageName())));

                } catch (Exception ex) {
                } finally {
                    // The finally block closes the dialog whether or not the store page opened.
                    dialog.dismiss();
                }

            }
        });

        later.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }
}
