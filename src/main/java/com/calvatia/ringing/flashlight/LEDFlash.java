/*
 * Drives the main flashlight screen. The switch and a snapping mode picker of eleven entries turn
 * the torch on and off by starting TorchService and posting ToggleRequestEvent2 on the shared Otto
 * bus. A LinearTimer together with an AlarmManager broadcast switches the light off after a stored
 * number of minutes. The start time is kept in preferences under "last_on", so a countdown that is
 * still running can be resumed when the view is rebuilt. Lifecycle callbacks pair up: listeners
 * and receivers are registered in onResume and released in onPause, and the service is started in
 * onStart and may be stopped in onStop. Interstitial ads, a battery readout and a billing query
 * sit around this core.
 */
package com.calvatia.ringing.flashlight;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.calvatia.ringing.flashlight.bus.BusProvider;
import com.calvatia.ringing.flashlight.bus.PersistenceChangeEvent;
import com.calvatia.ringing.flashlight.bus.ToggleRequestEvent2;
import com.calvatia.ringing.flashlight.callscreen.ChooseThemeActivity;
import com.calvatia.ringing.flashlight.myapp.AdRemove;
import com.calvatia.ringing.flashlight.myapp.Glob;
import com.calvatia.ringing.flashlight.myapp.SFun;
import com.calvatia.ringing.flashlight.myapp.ServiceActivity;
import com.calvatia.ringing.flashlight.service.TorchService;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.squareup.otto.Bus;

import io.github.krtkush.lineartimer.LinearTimer;
import io.github.krtkush.lineartimer.LinearTimerStates;
import io.github.krtkush.lineartimer.LinearTimerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import me.xiaopan.switchbutton.SwitchButton;

import tyrantgit.explosionfield.ExplosionField;

/**
 * Fragment that owns the torch switch, the mode picker, the auto-off countdown and the ad and
 * billing hooks. It listens to preference changes to track the auto-on and persistence flags, and
 * acts as the LinearTimer listener so that finished or reset countdowns can be rebuilt.
 */
@SuppressWarnings("deprecation")
public class LEDFlash extends Fragment implements
        SharedPreferences.OnSharedPreferenceChangeListener, LinearTimer.TimerListener {
    private static Context context;
    private Button bttn_flash;
    private Button bttn_call;

    private ImageView ledIcon;
    private Vibrator vibe;
    private boolean vibro;
    private SwitchButton switchButton;
    /**
     * Mirror of the switch state that onToggleClicked reads. It is also set by hand wherever
     * setChecked is called while no change listener is attached.
     */
    private boolean SWITCH_ENABLED;
    private LinearLayout batLevelLay;
    private TextView batLevelTv, offTimeTv;
    private ImageView batLevelImg;
    private BroadcastReceiver batteryLevelReceiver;
    private BroadcastReceiver offFlashAfterTmoutReceiver;
    /**
     * Both flags are read from preferences in onCreateView (default true) and then kept current by
     * onSharedPreferenceChanged.
     */
    private boolean autoOn, persist;
    private SnappingRecyclerView mSnappingRecyclerView;
    /**
     * Raw adapter position of the selected mode, with -1 meaning none selected yet. The torch mode
     * sent to the service is this value % 11, which matches the eleven labels from getSampleList.
     */
    private int LAST_SELECTED_POS = -1;
    private Button screenFlashButton, sttngsButton;

    /**
     * Value stored under "main" by SFun. The ad and menu branches parse it as an integer and treat
     * 100 or more as the other tier. It is assigned near the end of onCreateView, before any of
     * the listeners that read it can fire.
     */
    private String get_pf_value;
    private SFun sfun;
    private InterstitialAd mInterstitialAd;
    private ProgressDialog progressDialog;
    private String LOG_TAG = "MAIN_ACTIVITY";
    private SharedPreferences prefs;
    /**
     * True when "last_on" lies less than offIntervalInMinutes ago. It makes onStart turn the torch
     * back on and makes startOffTimer keep the existing start time.
     */
    private boolean OLD_TIMER_NOT_ENDED = false;
    private LinearTimer mLinearTimer;
    private LinearTimerView linearTimerView;
    private View view;
    private ImageView img_more;
    final int REQ_CODE_SCREEN_BACK = 111;
    private final Bus bus = BusProvider.getBus();
    /**
     * Auto-off interval read from "off_tout". Values above 60 disable the alarm and timer and show
     * an infinity sign instead of a countdown.
     */
    private int offIntervalInMinutes = 5;
    private BillingProcessor billingP;
    private int noti_id;
    private boolean onCreateSUCCESS = false;
    /**
     * Position remembered when a drag starts, so the idle state can re-highlight it if the picker
     * settles on the same item. The starting value -2 can never match a real position.
     */
    int prev_LAST_SELECTED_POS = -2;
    /**
     * Set when returning from settings or the screen flash activity so that the next onStart skips
     * auto-on once.
     */
    private boolean stopOnStartAutoON = false;

    public LEDFlash() {
        // Required empty public constructor
    }

    /**
     * Probes the camera by opening and releasing it. A RuntimeException from Camera.open is taken
     * to mean another client holds it, so only that case returns true. Any other Throwable is
     * swallowed and reported as not in use.
     */
    public boolean isCameraInUse() {
        boolean result = false;
        Camera c = null;
        try {
            c = Camera.open();
            if (c != null) c.release();
        } catch (RuntimeException e) {
            result = true;
            if (c != null) c.release();
        } catch (Throwable e) {
            if (c != null) c.release();
        }
        return result;
    }

    @Override
    public void onStart() {
        super.onStart();

        prefs.registerOnSharedPreferenceChangeListener(this);
        // Before Android M the torch goes through the legacy Camera API, so a busy camera is
        // checked first. The check is skipped when TorchService already runs in the foreground,
        // because the camera is then expected to be held by this app's own service.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (isCameraInUse()) {
                if (!TorchService.isServiceRunningInForeground(getContext(), TorchService.class)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);

                    builder.setTitle(getString(R.string.camera_busy_title));
                    builder.setCancelable(false);
                    builder.setMessage(getString(R.string.camera_busy_message));
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Finishes the activity, and the early return below means the service
                            // is never started in this case.
                            getActivity().finish();
                        }
                    });
                    builder.show();
                    return;
                }
            }
        }

        // The stored position can be large (default 2817), so only its remainder mod 11 is sent as
        // the mode. For example, 2817 % 11 = 1, which is the "0" entry after "SOS".
        LAST_SELECTED_POS = getPosFromPrefs();

        Intent torchService = new Intent(getActivity(), TorchService.class);
        // The switch change listener is attached only in onResume and is removed in onPause, so
        // setChecked here does not run onToggleClicked. SWITCH_ENABLED is therefore set directly,
        // and the service receives "auto_on" plus the mode as extras instead.
        if (stopOnStartAutoON) {
            stopOnStartAutoON = false;
        } else if (autoOn) {
            torchService.putExtra("auto_on", true);
            torchService.putExtra("mode", LAST_SELECTED_POS % 11);
            SWITCH_ENABLED = true;
            switchButton.setChecked(true);
        } else if (OLD_TIMER_NOT_ENDED) {
            torchService.putExtra("auto_on", true);
            torchService.putExtra("mode", LAST_SELECTED_POS % 11);
            SWITCH_ENABLED = true;
            switchButton.setChecked(true);
        }

        // The service is started on every onStart, including when auto-on is skipped. Only the
        // extras differ between these cases.
        torchService.putExtra("persistence", persist);
        torchService.setAction(Constants.ACTION_START_SERVICE);
        getActivity().startService(torchService);
    }

    /**
     * Used to set up clicking.
     */
    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        view = inflater.inflate(R.layout.activity_led, container, false);
        Glob.loadGoogleBanner(getActivity(), (RelativeLayout) view.findViewById(R.id.adView));
        // Set when the activity was relaunched from settings, so onStart does not auto-enable the
        // torch on the way back.
        if (getActivity().getIntent().getBooleanExtra("sttngs_back", false))
            stopOnStartAutoON = true;
        final ExplosionField explosionField = ExplosionField.attach2Window(getActivity());
        mInterstitialAd = new InterstitialAd(getActivity());
        mInterstitialAd.setAdUnitId(Glob.Interstitial);
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        progressDialog = new ProgressDialog(getActivity());
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // A zero "first_start" marks the first run. The billing query then runs once to record
        // whether the ad-free product was bought.
        if (prefs.getLong("first_start", 0) == 0) {
            prefs.edit().putLong("first_start", System.currentTimeMillis()).apply();
            getPurchasedProducts();
        }

        autoOn = prefs.getBoolean("auto_on", true);
        persist = prefs.getBoolean("persistence", true);
        vibro = prefs.getBoolean("vibro_fback", true);
        offIntervalInMinutes = prefs.getInt("off_tout", 5);

        // Devices without a camera flash are sent to ScreenActivity and this activity finishes.
        // The rest of the setup below still runs on the fragment's view.
        if (!getActivity().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FLASH)) {
            startActivity(new Intent(getContext(), ScreenActivity.class));
            getActivity().finish();
        }

        vibe = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        ledIcon = (ImageView) view.findViewById(R.id.led_image);
        switchButton = (SwitchButton) view.findViewById(R.id.switcher);
        batLevelLay = (LinearLayout) view.findViewById(R.id.bat_lvl_lay);
        batLevelTv = (TextView) view.findViewById(R.id.bat_lvl_tv);
        offTimeTv = (TextView) view.findViewById(R.id.off_timer_tv);
        batLevelImg = (ImageView) view.findViewById(R.id.bat_lvl_img);

        bttn_call = (Button) view.findViewById(R.id.bttn_call);

        bttn_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ChooseThemeActivity.class);
                startActivity(intent);
            }
        });
        batLevelLay.setVisibility(View.INVISIBLE);
        linearTimerView = (LinearTimerView) view.findViewById(R.id.linearTimer);

        // If "last_on" is 0, the difference is the whole current time and never counts as
        // unfinished. Example with 5 minutes (300000 ms) and last_on 120000 ms ago: the timer is
        // built with 180000 ms left and a pre-fill angle of 360*120000/300000 = 144 degrees.
        long currDiffMillis = System.currentTimeMillis() - prefs.getLong("last_on", 0);
        long offIntMillis = offIntervalInMinutes * 60 * 1000;
        OLD_TIMER_NOT_ENDED = currDiffMillis < offIntMillis;
        if (persist && OLD_TIMER_NOT_ENDED) {
            mLinearTimer = new LinearTimer.Builder()
                    .linearTimerView(linearTimerView)
                    .duration(offIntervalInMinutes * 60 * 1000 - currDiffMillis)
                    .preFillAngle(360 * currDiffMillis / offIntMillis)
                    .timerListener(this)
                    .getCountUpdate(3, 1000)
                    .build();
        } else {
            // With no countdown to resume, the timer covers the full interval from zero.
            mLinearTimer = new LinearTimer.Builder()
                    .linearTimerView(linearTimerView)
                    .duration(offIntervalInMinutes * 60 * 1000)
                    .timerListener(this)
                    .getCountUpdate(3, 1000)
                    .build();
        }

        // Decides what happens after the switch is released: either an interstitial is shown first
        // or the battery layout is revealed directly. It returns false so the switch still handles
        // the touch itself.
        switchButton.setOnTouchListener(new View.OnTouchListener() {
            private Date today_date;
            private Date oldDate;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:

                        // Tier below 100, or nothing stored: when online and an ad is ready, the
                        // ad shows after a short delay and the battery layout appears once it
                        // closes, followed by a new ad load. Otherwise the layout appears at once.
                        if (get_pf_value.equals("") || Integer.valueOf(get_pf_value) < 100) {

                            if (Glob.isOnline(getActivity())) {
                                if (mInterstitialAd.isLoaded() && mInterstitialAd != null) {
                                    new AdShow().execute();
                                    // The listener is set right after execute. AdShow only calls
                                    // show in onPostExecute about 1.1 s later on the UI thread, so
                                    // the listener is in place before the ad can close.
                                    mInterstitialAd.setAdListener(new AdListener() {
                                        @Override
                                        public void onAdClosed() {
                                            super.onAdClosed();

                                            batLevelLay.setVisibility(View.VISIBLE);
                                            mInterstitialAd.loadAd(new AdRequest.Builder().build());
                                        }
                                    });
                                } else {
                                    batLevelLay.setVisibility(View.VISIBLE);
                                    mInterstitialAd.loadAd(new AdRequest.Builder().build());

                                }
                            } else {
                                batLevelLay.setVisibility(View.VISIBLE);
                            }

                        } else {
                            if (Integer.valueOf(get_pf_value) >= 100) {

                                // On the first release at tier 100 or above, a date seven days
                                // ahead is stored as Date.toString text. Later releases only read
                                // this date back, so ads start for this tier only once that day is
                                // reached.
                                if (sfun.getVar("date_pref").equals("")) {
                                    final Calendar cal = GregorianCalendar.getInstance();
                                    cal.setTime(new Date());

                                    cal.add(Calendar.DAY_OF_YEAR, 7);
                                    Date t_date = cal.getTime();
                                    sfun.setVar("after_dater", "" + t_date);
                                    sfun.setVar("date_pref", "1");
                                }
                                String mydate = sfun.getVar("after_dater");

                                // Parses the stored Date.toString text back into a Date. On a
                                // ParseException, oldDate keeps whatever value it held before.
                                SimpleDateFormat src = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzzz yyyy", Locale.ENGLISH);

                                try {
                                    oldDate = src.parse(mydate);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                today_date = new Date();
                                if (today_date.equals(oldDate) || today_date.after(oldDate)) {

                                    if (mInterstitialAd.isLoaded() && mInterstitialAd != null) {
                                        new AdShow().execute();
                                        mInterstitialAd.setAdListener(new AdListener() {
                                            @Override
                                            public void onAdClosed() {
                                                super.onAdClosed();

                                                batLevelLay.setVisibility(View.VISIBLE);

                                            }
                                        });
                                    } else {
                                        batLevelLay.setVisibility(View.VISIBLE);
                                    }

                                } else {
                                    batLevelLay.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // While the thumb is dragged the battery layout is hidden. The release
                        // branch above decides when it reappears.
                        batLevelLay.setVisibility(View.INVISIBLE);
                        break;
                }

                return false;
            }
        });
        mSnappingRecyclerView = (SnappingRecyclerView)
                view.findViewById(android.R.id.list);
        mSnappingRecyclerView.enableViewScaling(false);
        // Mode picker over the eleven labels. Picking an item re-runs onToggleClicked, so with the
        // torch on the new mode is sent right away, and with it off an off event carrying the new
        // mode is posted.
        mSnappingRecyclerView.setAdapter(new SampleAdapter(getSampleList()));
        mSnappingRecyclerView.setOnViewSelectedListener(
                new SnappingRecyclerView.OnViewSelectedListener() {
                    @Override
                    public void onSelected(View view, int position) {
                        if (vibro)
                            vibe.vibrate(25);
                        // Only the old item that is still laid out can be un-highlighted. If it
                        // has scrolled out of view, findViewByPosition returns null and it is left
                        // as is.
                        if (LAST_SELECTED_POS != position) {
                            View v = mSnappingRecyclerView.getLayoutManager().findViewByPosition(LAST_SELECTED_POS);
                            if (v != null) {
                                ((TextView) v.findViewById(R.id.item_tview)).setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                                v.findViewById(R.id.circle_view).setBackgroundResource(R.drawable.rectangle1);
                            }
                        }
                        TextView textView = (TextView) view.findViewById(R.id.item_tview);
                        LAST_SELECTED_POS = position;
                        textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));

                        view.findViewById(R.id.circle_view).setBackgroundResource(R.drawable.rectangle2);
                        onToggleClicked();
                    }
                });

        mSnappingRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // The current selection is remembered so it can be re-highlighted if the drag
                // settles back on it. Position 0 is skipped by the > 0 test.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    // When a drag starts, the selected item keeps its primary text colour but
                    // loses its selected background. The idle branch restores it in green if the
                    // selection did not change.
                    if (LAST_SELECTED_POS > 0) {
                        prev_LAST_SELECTED_POS = LAST_SELECTED_POS;
                        View v = mSnappingRecyclerView.getLayoutManager().findViewByPosition(LAST_SELECTED_POS);
                        if (v != null) {
                            ((TextView) v.findViewById(R.id.item_tview)).setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                            v.findViewById(R.id.circle_view).setBackgroundResource(R.drawable.rectangle1);
                        }
                    }
                }

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (prev_LAST_SELECTED_POS == LAST_SELECTED_POS) {
                        View v = mSnappingRecyclerView.getLayoutManager().findViewByPosition(LAST_SELECTED_POS);
                        if (v != null) {
                            ((TextView) v.findViewById(R.id.item_tview)).setTextColor(ContextCompat.getColor(getActivity(), R.color.green_highlight));
                            v.findViewById(R.id.circle_view).setBackgroundResource(R.drawable.rectangle2);
                        }
                    }
                }
            }
        });

        screenFlashButton = (Button) view.findViewById(R.id.bttn_screen);
        screenFlashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The torch service is stopped and an off event is posted before ScreenActivity
                // opens, so camera flash and screen flash never run together. The result comes
                // back in onActivityResult under REQ_CODE_SCREEN_BACK.
                getActivity().stopService(new Intent(getActivity(), TorchService.class));
                bus.post(new ToggleRequestEvent2(false, persist, LAST_SELECTED_POS % 11));
                startActivityForResult(new Intent(getActivity(), ScreenActivity.class), REQ_CODE_SCREEN_BACK);
                getActivity().overridePendingTransition(0, 0);
            }
        });

        sttngsButton = (Button) view.findViewById(R.id.bttn_settings);
        sttngsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Before leaving for settings, the torch, the countdown and the auto-off alarm are
                // all stopped. MainActivity is then relaunched with "settings" set and this
                // activity finishes.
                getActivity().stopService(new Intent(getActivity(), TorchService.class));
                bus.post(new ToggleRequestEvent2(false, persist, LAST_SELECTED_POS % 11));
                Bundle bundle = new Bundle();
                bundle.putString("item_id", "bttn_sttngs");
                bundle.putString("item_name", "Settings");
                bundle.putString("content_type", "button");
                resetOffTimer();
                abortCancelAlarm();
                getActivity().finish();
                getActivity().startActivity(new Intent(getActivity(), MainActivity.class).putExtra("settings", true));
                getActivity().overridePendingTransition(0, 0);
            }
        });

        sfun = new SFun(getActivity());
        get_pf_value = sfun.getVar("main");
        img_more = (ImageView) view.findViewById(R.id.img_more);
        Animation animShake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
        img_more.startAnimation(animShake);
        img_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                explosionField.explode(v);
                // The same tier test as the switch decides the target: below 100 or empty opens
                // AdRemove, and 100 or more opens ServiceActivity.
                if (get_pf_value.equals("") || Integer.valueOf(get_pf_value) < 100) {
                    getActivity().startActivity(new Intent(getActivity(), AdRemove.class));

                } else {
                    if (Integer.valueOf(get_pf_value) >= 100) {
                        startActivity(new Intent(getActivity(), ServiceActivity.class));

                    }
                }
            }
        });
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful return from ScreenActivity blocks the next onStart from auto-enabling the
        // torch, and marks the activity intent with "screen_back".
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQ_CODE_SCREEN_BACK:
                    stopOnStartAutoON = true;
                    getActivity().getIntent().putExtra("screen_back", true);
                    break;
            }
        }
    }

    /**
     * Builds the key string for BillingProcessor and queries owned purchases. It runs only when
     * the in-app billing service is available.
     */
    public void getPurchasedProducts() {
        String str = "MIIBIjSFGuRhkg2EmiibiJanbGKQHKIg9W0baqefaaocaq8amiibcGkcaqeaNqTlcksa/dbgV/ETZw2S95ExoobNgs0SctJaT5OgLagxYgQs4CT5mgb7YDP1wJuJxFdOhMm/17njwQUDFtbF17hM5vX9TFhkzX6b56h0KtpJZwS0q4rTXtPgPc4xdY0AsbPHRSWbRmb/zN/MSHUjnrxwfWjkLUSEvQ4AOB3BdW2XbIA/2LKSTZlYKJ3zFY8TJDm4OtTg/A0MaEhe4VTy91in9x4O4qZTpP+zUlzzmE8Kdon5SJtSKrUncwu3TcWQu/+27Xxx6N1VBU+3YXQkxCWrSiPuLNvAAiBvDSFTjymMMUN3bZ2pvCnR4dJxB84lJb96Ze1kY0FAypPeC6nK4qidaqab";
        // The key is the constant with its first 16 characters dropped and the case of every ASCII
        // letter swapped. Digits, '+' and '/' pass through unchanged.
        String str4 = str.substring(16);
        byte[] buf4 = str4.getBytes();
        // Swap the case of every ASCII letter
        for (int i = 0; i < buf4.length; i++) {
            if (buf4[i] >= 'A' && buf4[i] <= 'Z') {
                buf4[i] = (byte) (buf4[i] - 'A' + 'a');
            } else if (buf4[i] >= 'a' && buf4[i] <= 'z') {
                buf4[i] = (byte) (buf4[i] - 'a' + 'A');
            }
        }
        if (BillingProcessor.isIabServiceAvailable(getContext())) {
            billingP = new BillingProcessor(getContext(), new String(buf4), new BillingProcessor.IBillingHandler() {
                @Override
                public void onProductPurchased(String productId, TransactionDetails details) {
                }

                @Override
                public void onPurchaseHistoryRestored() {
                    // Stores whether the ad-free product is owned under "noads_prchsd" for other
                    // screens to read.
                    prefs.edit().putBoolean("noads_prchsd", billingP.isPurchased("real.flash.adsoff")).apply();
                }

                @Override
                public void onBillingError(int errorCode, Throwable error) {

                }

                @Override
                public void onBillingInitialized() {
                    // Owned purchases are requested only after initialisation finishes, since the
                    // processor must be ready first.
                    billingP.loadOwnedPurchasesFromGoogle();
                }
            });
            billingP.initialize();
        }
    }

    /**
     * Provides the mode labels shown in the picker.
     */
    private List<String> getSampleList() {
        // Index 0 is "SOS" and indices 1 to 10 are the digits 0 to 9, for eleven entries in all.
        // This is the divisor behind every % 11 in this class.
        List<String> sampleList = new ArrayList<>();
        sampleList.add("SOS");
        for (int i = 0; i <= 9; i++) {
            sampleList.add("" + i);
        }
        return sampleList;
    }

    /**
     * Registers the switch listener and the timeout and battery receivers.
     */
    @Override
    public void onResume() {
        super.onResume();
        bus.register(this);
        // The change listener is attached only while resumed. Programmatic setChecked calls in
        // onStart therefore do not toggle the torch, while user changes and the timeout receiver
        // do.
        switchButton.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        SWITCH_ENABLED = b;
                        onToggleClicked();
                    }
                });

        offIntervalInMinutes = prefs.getInt("off_tout", 5);
        // The timeout receiver exists only when auto-off is enabled (60 minutes or less). On the
        // broadcast it turns the switch and torch off.
        if (offIntervalInMinutes <= 60) {
            offFlashAfterTmoutReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    SWITCH_ENABLED = false;
                    switchButton.setChecked(false);
                    onToggleClicked();
                }
            };
            getActivity().registerReceiver(offFlashAfterTmoutReceiver,
                    new IntentFilter("app.real.flashlight.updatebroadcast"));
        }

        batteryLevelReceiver = new BroadcastReceiver() {

            @SuppressLint({"DefaultLocale", "SetTextI18n"})
            @Override
            public void onReceive(Context context, Intent intent) {
                // Missing extras give -1/-1 = 1.0, which reads 100%. Example: level 42 with scale
                // 100 gives 0.42, shows "42%" and picks bat50, since 42 is above 20 but not above
                // 50.
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                float batteryPct = level / (float) scale;
                batLevelTv.setText(String.format("%d", (long) (batteryPct * 100)) + "%");
                if (batteryPct * 100 > 85) {
                    batLevelImg.setImageResource(R.drawable.bat100);
                } else if (batteryPct * 100 > 50) {
                    batLevelImg.setImageResource(R.drawable.bat80);
                } else if (batteryPct * 100 > 20) {
                    batLevelImg.setImageResource(R.drawable.bat50);
                } else {
                    batLevelImg.setImageResource(R.drawable.bat_min);
                }
            }
        };
        getActivity().registerReceiver(batteryLevelReceiver,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Scrolls to the saved position only on the first resume. Later resumes keep the picker
        // where the user left it. The -100 offset moves the item 100 px past the start edge.
        if (!onCreateSUCCESS)
            ((LinearLayoutManager) mSnappingRecyclerView.
                    getLayoutManager()).scrollToPositionWithOffset(
                    getPosFromPrefs(), -100);
        // From here on, resumes skip the initial scroll above.
        onCreateSUCCESS = true;
    }

    @SuppressLint("WrongConstant")
    public void setCancelAlarm() {
        if (offIntervalInMinutes <= 60) {
            Intent autoOffFlshlghtIntent = new Intent(getContext(), AutoOffAlarmReceiver.class);
            boolean alarmUp = (PendingIntent.getBroadcast(getContext(), 0,
                    autoOffFlshlghtIntent,
                    PendingIntent.FLAG_NO_CREATE) != null);

            if (!alarmUp) {
                PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), 0,
                        autoOffFlshlghtIntent, 0);
                AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                // Picks the alarm call by API level. Exact and idle-allowed variants are used
                // where available, so the light still goes off on time in Doze.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    alarmManager.set(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + offIntervalInMinutes * 60 * 1000, pendingIntent);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + offIntervalInMinutes * 60 * 1000, pendingIntent);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + offIntervalInMinutes * 60 * 1000, pendingIntent);
                }
            }
        }
    }

    @SuppressLint("WrongConstant")
    public void abortCancelAlarm() {
        if (offIntervalInMinutes <= 60) {
            Intent autoOffFlshlghtIntent
                    = new Intent(getContext(), AutoOffAlarmReceiver.class);
            PendingIntent pendingIntent
                    = PendingIntent.getBroadcast(getContext(), 0, autoOffFlshlghtIntent, 0);
            AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }
    }

    private int getPosFromPrefs() {
        // 2817 is the default raw position, which maps to mode 1 after % 11.
        return prefs.getInt("svd_pos", 2817);
    }

    private void savePosInPrefs() {
        // Skips the -1 "nothing selected" value so a valid saved position is not overwritten.
        if (LAST_SELECTED_POS != -1)
            prefs.edit().putInt("svd_pos", LAST_SELECTED_POS).apply();
    }

    @Override
    public void onDestroy() {
        if (billingP != null) {
            billingP.release();
        }
        super.onDestroy();
        // Normalises the saved position to 2816 plus the mode, so it stays in a band from which
        // scrolling is possible both ways. Example: position 2830 gives 2830 % 11 = 3 and is saved
        // as 2819.
        prefs.edit().putInt("svd_pos", LAST_SELECTED_POS % 11 + 2816).apply();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener is removed before anything else, so later setChecked calls do nothing until
        // onResume attaches it again.
        switchButton.setOnCheckedChangeListener(null);
        bus.unregister(this);
        savePosInPrefs();
        // Both receivers were registered in onResume. The timeout receiver may still be the one
        // from an earlier resume if auto-off has since been disabled.
        if (batteryLevelReceiver != null)
            getActivity().unregisterReceiver(batteryLevelReceiver);
        if (offFlashAfterTmoutReceiver != null)
            getActivity().unregisterReceiver(offFlashAfterTmoutReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        // The service keeps running after the screen stops only when the torch is on and
        // persistence is enabled. In all other cases it is stopped here.
        if (!SWITCH_ENABLED || !persist)
            getActivity().stopService(new Intent(getContext(), TorchService.class));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (key.equals("auto_on")) {
            // Defaults here are false, while onCreateView reads the same keys with default true.
            // Only an actual change of the key reaches this branch.
            autoOn = prefs.getBoolean(key, false);
        } else if (key.equals("persistence")) {
            persist = prefs.getBoolean(key, false);
            // Tells bus subscribers, such as the service, about the new persistence setting.
            bus.post(new PersistenceChangeEvent(persist));
        }
    }

    /**
     * Used to enable/disable flash based on flash status.
     */
    private void onToggleClicked() {
        // Applies the current SWITCH_ENABLED state everywhere: icon, feedback, battery layout,
        // screen-on flag, service, timer, alarm and bus event. Callers must set SWITCH_ENABLED
        // first.
        ledIcon.setImageResource((SWITCH_ENABLED) ? R.drawable.ic_led_on : R.drawable.ic_led_off);
        if (vibro)
            vibe.vibrate(25);

        batLevelLay.setVisibility((SWITCH_ENABLED) ? View.VISIBLE : View.INVISIBLE);
        if (SWITCH_ENABLED) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // Starting the service before posting makes sure it is running to receive the on event
            // with the current mode.
            getActivity().startService(new Intent(getContext(), TorchService.class));
            startOffTimer();
            setCancelAlarm();
            bus.post(new ToggleRequestEvent2(true, persist, LAST_SELECTED_POS % 11));
        } else {
            resetOffTimer();
            abortCancelAlarm();
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            bus.post(new ToggleRequestEvent2(false, persist, LAST_SELECTED_POS % 11));
        }
    }

    @Override
    public void animationComplete() {
        rebuildTimer();
    }

    @Override
    public void timerTick(long tickUpdateInMillis) {
        Log.i("Time left", String.valueOf(tickUpdateInMillis));
        // Example: 185000 ms gives 3 minutes and 185 seconds, and subtracting 180 leaves 5, shown
        // as "03:05". Under a minute, the seconds are already below 60 and are used as is.
        long min = TimeUnit.MILLISECONDS.toMinutes(tickUpdateInMillis);
        long scnds = TimeUnit.MILLISECONDS.toSeconds(tickUpdateInMillis);
        if (min > 0)
            scnds -= min * 60;
        offTimeTv.setText(
                String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(tickUpdateInMillis),
                        scnds));
    }

    @Override
    public void onTimerReset() {
        rebuildTimer();
    }

    /**
     * Clears "last_on" and the resume flag, then builds a new full-interval timer. The next
     * switch-on can then start it from zero.
     */
    private void rebuildTimer() {
        prefs.edit().putLong("last_on", 0).apply();
        OLD_TIMER_NOT_ENDED = false;
        mLinearTimer = new LinearTimer.Builder()
                .linearTimerView(linearTimerView)
                .duration(offIntervalInMinutes * 60 * 1000)
                .timerListener(this)
                .getCountUpdate(3, 1000)
                .build();
    }

    private void startOffTimer() {
        if (offIntervalInMinutes > 60)
            offTimeTv.setText("\u221e");
        else {
            // Only a fresh timer is started. An active or finished one is left alone, and finished
            // ones are rebuilt through animationComplete.
            if (mLinearTimer.getState() == LinearTimerStates.INITIALIZED) {
                try {
                    mLinearTimer.startTimer();
                    // When resuming an unfinished countdown, the original start time is kept so
                    // later rebuilds compute the same remaining time.
                    if (!OLD_TIMER_NOT_ENDED)
                        prefs.edit().putLong("last_on", System.currentTimeMillis()).apply();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void resetOffTimer() {
        if (offIntervalInMinutes > 60)
            offTimeTv.setText("\u221e");
        else {
            if (mLinearTimer != null) {
                // Only a running timer is paused and reset. Clearing "last_on" stops the next
                // onCreateView from treating it as unfinished.
                if (mLinearTimer.getState() == LinearTimerStates.ACTIVE) {
                    try {
                        mLinearTimer.pauseTimer();
                        mLinearTimer.resetTimer();
                        prefs.edit().putLong("last_on", 0).apply();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Shows a progress dialog for about 1.1 s on a background wait, then shows the interstitial on
     * the UI thread.
     */
    private class AdShow extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            try {
                // Fixed delay so the "Showing Ads" dialog is visible before the ad appears.
                Thread.sleep(1100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(String s) {
            progressDialog.dismiss();
            mInterstitialAd.show();
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
            progressDialog.setMessage("Showing Ads....");
        }

    }

}
