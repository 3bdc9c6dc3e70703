/*
 * Shows a full-screen overlay window for a phone call over other apps and the lock screen, built
 * from one of several numbered call-screen layouts chosen by a stored theme id. onCreate posts a
 * foreground notification on Android O and later, saves the ringer mode, inflates and wires the
 * layout, adds it to the window manager and listens for phone-state changes; onStartCommand then
 * fills in the caller details from the start intent. The buttons answer, end, silence or reply by
 * SMS, and once the line goes off-hook the overlay launches CallScreenActivity and hides itself
 * about two seconds later. Most methods share the view, phoneNumber, name, isIncoming, clickedMute
 * and answered fields, and onDestroy removes the overlay, unregisters both receivers and restores
 * the ringer mode.
 */
package com.calvatia.ringing.flashlight.callscreen;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvatia.ringing.flashlight.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

import net.grandcentrix.tray.AppPreferences;

/**
 * The click listeners, broadcast receivers and Handler runnables below all read and write the same
 * fields without locking. This works because each of them runs on the main thread: each Handler is
 * created with no looper argument inside a main-thread callback, so it posts back to that same
 * thread.
 */
public class LED_CallScreenService extends Service {

    private String TAG = "LED_CallScreenService";

    /**
     * Compared case-insensitively with Build.MANUFACTURER, only in the pre-Lollipop branch of
     * acceptCall.
     */
    private static final String MANUFACTURER_HTC = "HTC";
    private Context context;
    /**
     * Root of the inflated overlay layout. Null means inflation produced nothing; most methods
     * test for that and call stopSelf. onDestroy sets it back to null after removing it, so
     * delayed runnables that check it do nothing afterwards.
     */
    private View view;
    /**
     * Set on the first answer tap so that repeated taps do nothing. acceptCall sets it back to
     * false when an answer attempt fails, which lets the user tap again.
     */
    private boolean answered = false;
    private AudioManager audioManager;
    private BroadcastReceiver receiver;
    private String phoneNumber;
    private CountDownTimer animationTimer;
    /**
     * Together with canToggleSpeaker, this works as a one-second debounce. The toggle methods
     * clear it and post a runnable that sets it again after 1000 ms.
     */
    private boolean canToggleMic = true;
    private boolean canToggleSpeaker = true;
    /**
     * Read from preferences in setCallScreen. It picks both the layout resource and the branch
     * used in setupCustomThemeParameters.
     */
    private int selectedThemeID;
    /**
     * The SystemClock.elapsedRealtime value used as the chronometer base, passed to
     * CallScreenActivity so it can continue the same count. It stays 0 until startChronometer
     * runs.
     */
    private long chronometerStartTime = 0;
    /**
     * Becomes true only after setRingerMode(SILENT) succeeds in mute, and is never cleared. unMute
     * acts only when it is true, and MuteClickListener ignores taps once it is set.
     */
    private boolean clickedMute = false;
    private boolean isIncoming = true;
    private String name = "";
    /**
     * Receiver for the "missed_call_stop_service" action. setupFinishReceiver replaces it on each
     * start command, and onDestroy unregisters it.
     */
    BroadcastReceiver broadcastReceiver;
    /**
     * The ringer mode seen in onCreate, before any mute. unMute restores it. It stays 0 if the
     * audio service was unavailable.
     */
    private int ringerModeOnStart = 0;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported. The service is only started, and it lives until stopSelf or
        // the system stops it.
        return null;
    }

    @SuppressLint("WrongConstant")
    @Override
    public void onCreate() {
        Log.v(TAG, "Service started");
        super.onCreate();

        // On O and later, a started background service must call startForeground with a
        // notification on a channel, so the channel is created first. Creating a channel that
        // already exists with this id is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "my_channel_01";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "Call Screen",
                    NotificationManager.IMPORTANCE_HIGH);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }

            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle("")
                    .setContentText("").build();

            // Uses notification id 1 with an empty title and text. The notification is shown only
            // to satisfy the foreground requirement.
            startForeground(1, notification);

        }

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // Captured before any button can silence the ringer, so unMute can restore the user's
            // original mode later.
            ringerModeOnStart = audioManager.getRingerMode();
        }

        // The order matters: the layout must be inflated before initView wires its buttons, before
        // initWindowManager adds it and before the phone-state receiver touches it. onStartCommand
        // runs after onCreate, so the view exists when setupCallerInfo runs.
        setCallScreen();
        initView();
        initWindowManager();
        initRegisterBroadcastReceiver();
    }

    private void setCallScreen() {
        // inflate the layout of the selected call screen theme

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        AppPreferences appPreferences = new AppPreferences(this);

        // With no stored value, theme 10 is used.
        selectedThemeID = appPreferences.getInt("selected_theme_id", 10);

        if (selectedThemeID > 0) {
            // The layout is resolved by name at run time. For example, theme 7 looks up the layout
            // named activity_call_screen_7. getIdentifier returns 0 when no resource has that
            // name.
            int resID = getResources().getIdentifier("activity_call_screen_" + selectedThemeID, "layout", getPackageName());

            if (inflater != null) {
                view = inflater.inflate(resID, null, false);
            }


        } else {
            // A theme id of zero or below falls back to the first layout.
            if (inflater != null) {
                view = inflater.inflate(R.layout.activity_call_screen_1, null, false);
            }
        }
    }

    /**
     * Wires only the four buttons of the incoming-call screen. The speaker, microphone and
     * outgoing end-call handlers are attached later in setupCallerInfo when the call is outgoing.
     * Each layout is expected to contain all four ids.
     */
    private void initView() {
        if (view == null) {
            stopSelf();
        } else {
            LinearLayout acceptLayout = view.findViewById(R.id.acceptLayout);
            acceptLayout.setOnClickListener(new AnswerClickListener());

            LinearLayout rejectLayout = view.findViewById(R.id.rejectLayout);
            rejectLayout.setOnClickListener(new RejectClickListener());

            LinearLayout muteButtonLayout = view.findViewById(R.id.muteButtonLayout);
            muteButtonLayout.setOnClickListener(new MuteClickListener());

            LinearLayout messageButtonLayout = view.findViewById(R.id.messageButtonLayout);
            messageButtonLayout.setOnClickListener(new MessageClickListener());
        }
    }

    /**
     * acceptCall runs only on the first tap while answered is false. If acceptCall fails and
     * resets the flag, the next tap tries again.
     */
    class AnswerClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Log.v(TAG, "Call answered");
            if (!answered) {
                answered = true;
                acceptCall();
            }
        }
    }

    /**
     * Ends the call straight away but keeps the overlay up for 2000 ms before stopSelf. onDestroy
     * then removes the window.
     */
    class RejectClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Log.v(TAG, "Call rejected");
            rejectCall();
            new Handler().postDelayed(new StopSelfAfterRejectRunnable(), 2000);
        }

        class StopSelfAfterRejectRunnable implements Runnable {
            @Override
            public void run() {
                stopSelf();
            }
        }
    }

    /**
     * Used only for outgoing calls. It behaves like the incoming reject, but stops the service
     * after 1000 ms instead of 2000 ms.
     */
    class OutgoingRejectClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Log.v(TAG, "Call rejected");
            rejectCall();
            new Handler().postDelayed(new StopSelfAfterOutgoingRejectRunnable(), 1000);
        }

        class StopSelfAfterOutgoingRejectRunnable implements Runnable {
            @Override
            public void run() {
                stopSelf();
            }
        }
    }

    /**
     * Only the first successful mute does anything. After that clickedMute stays true and taps are
     * ignored. A mute that throws leaves the flag false, so a later tap tries again and logs the
     * analytics event again.
     */
    class MuteClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (!clickedMute) {
                mute();

                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
                mFirebaseAnalytics.logEvent("incoming_call_mute_clicked", null);
            }
        }
    }

    class MessageClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            sendSMS();

            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
            mFirebaseAnalytics.logEvent("incoming_call_send_sms_clicked", null);
        }
    }

    /**
     * Attached only on the outgoing-call path of setupCallerInfo.
     */
    class SpeakerClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            toggleSpeaker();
        }
    }

    class MicrophoneClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            toggleMicrophone();
        }
    }

    /**
     * After a restart caused by START_STICKY the intent is null, so setupCallerInfo leaves the
     * caller views untouched. setupFinishReceiver registers a receiver on every start command,
     * replacing the one before.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // reads the phone number and call direction from the start intent
        setupCallerInfo(intent);
        setupFinishReceiver();

        // Return that tells Android to restart the service if it is killed
        return START_STICKY;
    }

    /**
     * Needs view to be non-null and READ_CONTACTS to be granted. Otherwise it hides the overlay
     * and stops. A null intent, as after a START_STICKY restart, leaves everything as it was.
     */
    private void setupCallerInfo(Intent intent) {
        if (view == null) {
            stopSelf();
        } else {
            if (hasPermissions(this, Manifest.permission.READ_CONTACTS)) {

                if (intent != null) {
                    TextView nameTextView = view.findViewById(R.id.nameTextView);
                    TextView phoneNumberTextView = view.findViewById(R.id.phoneNumberTextView);

                    // Both extras are read on every start. is_incoming defaults to true, so a
                    // start intent without it is treated as an incoming call.
                    phoneNumber = intent.getStringExtra("phoneNumber");
                    isIncoming = intent.getBooleanExtra("is_incoming", true);

                    // A missing or empty number hides the overlay, asks the service to stop and
                    // ends the setup.
                    if (phoneNumber != null && !phoneNumber.isEmpty()) {
                        // An unknown number gives "". In that case the number moves to the name
                        // line and the number line shows the unknown label. For example, if the
                        // number matches a contact named in the address book, that name goes on
                        // top and the number below it.
                        name = getContactNameFromPhoneContacts(this, phoneNumber);
                        if (name != null && !name.isEmpty()) {
                            phoneNumberTextView.setText(phoneNumber);
                            nameTextView.setText(name);
                        } else {
                            phoneNumberTextView.setText(R.string.unknown);
                            nameTextView.setText(phoneNumber);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        stopSelf();
                        return;
                    }

                    TextView callTypeLabelTextView = view.findViewById(R.id.callTypeLabelTextView);

                    // Incoming calls animate the dots until answered. Outgoing calls start timing
                    // at once and turn the screen into the in-call layout.
                    if (isIncoming) {
                        callTypeLabelTextView.setText(getString(R.string.incoming_label));

                        setupAnimationTimer();
                    } else {
                        callTypeLabelTextView.setText(getString(R.string.outgoing_label));
                        startChronometer();

                        LinearLayout acceptLayout = view.findViewById(R.id.acceptLayout);
                        // GONE removes the accept button from the layout. The mute and message
                        // buttons are made INVISIBLE instead, so they keep their space and the
                        // remaining buttons do not shift.
                        acceptLayout.setVisibility(View.GONE);

                        LinearLayout muteButtonLayout = view.findViewById(R.id.muteButtonLayout);
                        muteButtonLayout.setVisibility(View.INVISIBLE);

                        LinearLayout messageButtonLayout = view.findViewById(R.id.messageButtonLayout);
                        messageButtonLayout.setVisibility(View.INVISIBLE);

                        LinearLayout rejectLayout = view.findViewById(R.id.rejectLayout);
                        // May replace the reject button's layout params and padding depending on
                        // the theme, and relabels it as end call.
                        setupCustomThemeParameters();

                        LinearLayout toggleSpeakerMicLayout = view.findViewById(R.id.toggleSpeakerMicLayout);
                        toggleSpeakerMicLayout.setVisibility(View.VISIBLE);

                        LinearLayout toggleSpeakerButtonLayout = view.findViewById(R.id.toggleSpeakerButtonLayout);
                        toggleSpeakerButtonLayout.setOnClickListener(new SpeakerClickListener());

                        LinearLayout toggleMicrophoneButtonLayout = view.findViewById(R.id.toggleMicrophoneButtonLayout);
                        toggleMicrophoneButtonLayout.setOnClickListener(new MicrophoneClickListener());

                        rejectLayout.setVisibility(View.VISIBLE);
                        rejectLayout.setOnClickListener(new OutgoingRejectClickListener());

                        // After 200 ms, CallScreenActivity opens with the current field values. At
                        // 2200 ms the overlay hides, so it still covers the screen for about two
                        // seconds while the activity appears.
                        new Handler().postDelayed(new StartCallScreenRunnable(), 200);
                        new Handler().postDelayed(new HideViewAfterDelayRunnable(), 2200);
                    }

                    ImageView contactPicImageView = view.findViewById(R.id.contactPicImageView);
                    // retrieveContactPhoto falls back to the bundled placeholder picture, so
                    // getCroppedBitmap normally receives a non-null bitmap. The result is clipped
                    // to a circle.
                    Bitmap photo = retrieveContactPhoto(this, phoneNumber);
                    photo = getCroppedBitmap(photo);
                    contactPicImageView.setImageBitmap(photo);

                    // Applied after the normal setup, so the debug name and picture override
                    // whatever the contact lookup found. The number line still shows the real
                    // number.
                    if (intent.getBooleanExtra("debug", false)) {
                        name = getString(R.string.debug_caller_name);
                        phoneNumberTextView.setText(phoneNumber);
                        nameTextView.setText(name);

                        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.debug_contact_pic);
                        photo = getCroppedBitmap(bitmap);
                        contactPicImageView.setImageBitmap(photo);
                    }

                }
            } else {
                // Without contacts permission nothing is shown. The user gets a toast and the
                // service stops.
                Toast.makeText(this, getString(R.string.please_accept_all_perms, getString(R.string.app_name)), Toast.LENGTH_LONG).show();

                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                stopSelf();
            }
        }
    }

    /**
     * Lays out the end-call button of the current theme for an active call. Themes 1, 2, 4, 5, 7,
     * 9 and 10 get a full-width bar at the bottom. Themes 3, 6 and 8 get a centred button with
     * extra padding. Any other id keeps the layout's own params, and only those cases leave the
     * label unchanged.
     */
    private void setupCustomThemeParameters() {
        if (view == null) {
            stopSelf();
        } else {
            switch (selectedThemeID) {
                case 1:
                case 2:
                case 4:
                case 5:
                case 7:
                case 9:
                case 10:
                    LinearLayout rejectLayout = view.findViewById(R.id.rejectLayout);

                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    // On a 480 dpi screen, 30 dp becomes 30 × 3 = 90 px.
                    layoutParams.bottomMargin = (int) convertDpToPixel(30, this);
                    rejectLayout.setLayoutParams(layoutParams);

                    TextView rejectTextView = view.findViewById(R.id.rejectTextView);
                    rejectTextView.setText(R.string.end_call);

                    break;
                case 3:
                    LinearLayout rejectLayout3 = view.findViewById(R.id.rejectLayout);

                    RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    layoutParams3.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    layoutParams3.bottomMargin = (int) convertDpToPixel(30, this);
                    rejectLayout3.setLayoutParams(layoutParams3);

                    // At 480 dpi these are 135 px of side padding and 60 px of top and bottom
                    // padding.
                    int paddingLR3 = (int) convertDpToPixel(45, this);
                    int paddingTB3 = (int) convertDpToPixel(20, this);
                    rejectLayout3.setPadding(paddingLR3, paddingTB3, paddingLR3, paddingTB3);

                    TextView rejectTextView3 = view.findViewById(R.id.rejectTextView);
                    rejectTextView3.setText(R.string.end_call);
                    break;
                case 6:
                    LinearLayout rejectLayout6 = view.findViewById(R.id.rejectLayout);

                    RelativeLayout.LayoutParams layoutParams6 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams6.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    layoutParams6.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    layoutParams6.bottomMargin = (int) convertDpToPixel(30, this);
                    rejectLayout6.setLayoutParams(layoutParams6);

                    int paddingLR6 = (int) convertDpToPixel(45, this);
                    int paddingTB6 = (int) convertDpToPixel(20, this);
                    rejectLayout6.setPadding(paddingLR6, paddingTB6, paddingLR6, paddingTB6);

                    TextView rejectTextView6 = view.findViewById(R.id.rejectTextView);
                    rejectTextView6.setText(R.string.end_call);
                    break;
                case 8:
                    LinearLayout rejectLayout8 = view.findViewById(R.id.rejectLayout);

                    RelativeLayout.LayoutParams layoutParams8 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams8.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    layoutParams8.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    layoutParams8.bottomMargin = (int) convertDpToPixel(30, this);
                    rejectLayout8.setLayoutParams(layoutParams8);

                    int paddingLR8 = (int) convertDpToPixel(45, this);
                    int paddingTB8 = (int) convertDpToPixel(20, this);
                    rejectLayout8.setPadding(paddingLR8, paddingTB8, paddingLR8, paddingTB8);

                    TextView rejectTextView8 = view.findViewById(R.id.rejectTextView);
                    rejectTextView8.setText(R.string.end_call);
                    break;
            }
        }
    }

    /**
     * Adds the overlay as a full-screen window, because the three-argument
     * WindowManager.LayoutParams constructor uses MATCH_PARENT for both sizes. The flags turn the
     * screen on, keep it on and show the window over the lock screen.
     */
    private void initWindowManager() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        final WindowManager.LayoutParams mParams;

        // From O on, overlays from apps must use TYPE_APPLICATION_OVERLAY. Older versions use
        // TYPE_SYSTEM_ERROR and also ask to dismiss the keyguard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    , WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    , PixelFormat.TRANSLUCENT
            );
        } else {
            mParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR
                    , WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    , PixelFormat.TRANSLUCENT
            );
        }

        if (wm != null) {
            // If addView throws IllegalArgumentException, the trace is printed and the service
            // carries on without a visible overlay.
            try {
                wm.addView(view, mParams);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy");
        super.onDestroy();

        // The window is removed before view is set to null, so pending runnables and receivers
        // that check view do nothing after destruction.
        if (view != null) {
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null) {
                windowManager.removeView(view);
            }
            view = null;
        }

        if (receiver != null) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. The catch keeps onDestroy running through the remaining cleanup.
            try {
                unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        if (broadcastReceiver != null) {
            try {
                unregisterReceiver(broadcastReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        if (animationTimer != null) {
            animationTimer.cancel();
        }

        // Restores the ringer only if this service silenced it.
        unMute();
    }

    /**
     * Uses the PhoneLookup filter URI, so the number is matched the way the contacts provider
     * matches phone numbers, not as an exact string. It takes DISPLAY_NAME from the first row. The
     * result is "" when there is no cursor or no match, and it may be null if the column is null;
     * the caller checks for both.
     */
    private static String getContactNameFromPhoneContacts(Context context, String phoneNumber) {
        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));
        String[] projection = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME};
        Cursor contactLookup = cr.query(uri, projection,
                null, null, null);
        String name = "";
        if (contactLookup != null) {
            if (contactLookup.moveToFirst()) {
                name = contactLookup
                        .getString(contactLookup.getColumnIndex(
                                ContactsContract.PhoneLookup.DISPLAY_NAME));
            }
            if (!contactLookup.isClosed()) {
                contactLookup.close();
            }
        }

        return name;
    }

    /**
     * Ends the current call through reflection: it gets the object returned by TelephonyManager's
     * declared getITelephony method and invokes its declared endCall. Any exception, such as a
     * missing method or a null interface, restores the ringer, prints the trace and stops the
     * service at once.
     */
    private void rejectCall() {
        try {

            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

            if (telephonyManager != null) {
                Class<?> classTelephony = Class.forName(telephonyManager.getClass().getName());
                Method methodgetITelephony = classTelephony.getDeclaredMethod("getITelephony");

                methodgetITelephony.setAccessible(true);

                Object telephonyInterface = methodgetITelephony.invoke(telephonyManager);

                Class<?> telephonyInterfaceClass = Class.forName(telephonyInterface.getClass().getName());
                Method methodEndCall = telephonyInterfaceClass.getDeclaredMethod("endCall");

                methodEndCall.invoke(telephonyInterface);
            }

        } catch (Exception e) {
            unMute();
            e.printStackTrace();
            stopSelf();
        }

        // Runs after both success and failure, so the ringer mode is always restored once the call
        // is ended or abandoned.
        unMute();
    }

    /**
     * Chooses one of three ways to answer based on the API level. On success it starts the
     * chronometer and restores the ringer. Any failure path that returns early skips both steps.
     */
    private void acceptCall() {

        //answer the incoming call
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            TelecomManager telecomManager = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);

            // Below M, hasPermissions returns true, but this branch only runs on O and later,
            // where ANSWER_PHONE_CALLS must be granted at run time.
            if (!hasPermissions(this, Manifest.permission.ANSWER_PHONE_CALLS)) {
                Toast.makeText(this, getString(R.string.please_accept_all_perms), Toast.LENGTH_LONG).show();

                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                stopSelf();
                return;
            }

            if (telecomManager != null) {
                telecomManager.acceptRingingCall();
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            MediaSessionManager mediaSessionManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);

            if (mediaSessionManager != null) {
                try {
                    // getActiveSessions needs notification-listener access for the given
                    // component. Without it, a SecurityException is thrown and caught below.
                    for (MediaController m : mediaSessionManager.getActiveSessions(new ComponentName(this, LED_NotificationReceiverService.class))) {
                        // Only the first session owned by the telecom package gets the key. A lone
                        // ACTION_UP headset-hook key is sent to it.
                        if ("com.android.server.telecom".equals(m.getPackageName())) {
                            // Send Headset Button event to telecom server
                            KeyEvent key = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);
                            m.dispatchMediaButtonEvent(key);
                            Log.v(TAG, "HEADSETHOOK sent to telecom server");
                            break;
                        }
                    }

                } catch (SecurityException e) {
                    Toast.makeText(this, getString(R.string.please_accept_all_perms), Toast.LENGTH_SHORT).show();
                    Log.v(TAG, "Permission error. Access to notification not granted to the app");
                    answered = false;
                    // The call was not answered: the overlay stays as it is.
                    return;
                }
            }
        } else {
            // True only on devices whose manufacturer is HTC while no wired headset is on. In that
            // case the headset-plug broadcast is sent before and after the key injection.
            boolean isHeadsetPluggedIn = (MANUFACTURER_HTC
                    .equalsIgnoreCase(Build.MANUFACTURER) && !audioManager.isWiredHeadsetOn());

            if (isHeadsetPluggedIn) {
                broadcastHeadsetConnected();
            }
            try {
                Log.v(TAG, "execute input keycode headset hook");
                // Runs the shell input tool with the headset-hook key code. exec returns without
                // waiting for the command to finish.
                String command = "input keyevent "
                        + Integer.toString(KeyEvent.KEYCODE_HEADSETHOOK);
                Runtime.getRuntime().exec(command);
            } catch (IOException e) {
                Log.v(TAG, "send keycode headset hook intents");
                // Used only if exec throws. It sends a down and an up media-button broadcast,
                // limited to receivers that hold CALL_PRIVILEGED. It also clears answered so
                // another tap can try again, even though the chronometer still starts below.
                Intent btnDown = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(
                        Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN,
                                KeyEvent.KEYCODE_HEADSETHOOK));
                Intent btnUp = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(
                        Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP,
                                KeyEvent.KEYCODE_HEADSETHOOK));
                String receiverPermission = "android.permission.CALL_PRIVILEGED";
                sendOrderedBroadcast(btnDown, receiverPermission);

                sendOrderedBroadcast(btnUp, receiverPermission);
                answered = false;
            } finally {
                if (isHeadsetPluggedIn) {
                    broadcastHeadsetConnected();
                }
            }
        }

        // Every branch above except the missing-permission return and the caught SecurityException
        // in the Lollipop branch reaches here.
        startChronometer();
        unMute();


    }

    /**
     * Sends an ordered HEADSET_PLUG broadcast with a state extra of 0, delivered only to
     * dynamically registered receivers. Any failure stops the service.
     */
    @SuppressLint("WrongConstant")
    private void broadcastHeadsetConnected() {
        Intent i = new Intent(Intent.ACTION_HEADSET_PLUG);
        i.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        i.putExtra("state", 0);
        i.putExtra("checkBox", "mysms");

        try {
            sendOrderedBroadcast(i, null);
        } catch (Exception e) {
            e.printStackTrace();
            stopSelf();
        }
    }

    /**
     * Registers the phone-state receiver only when contacts permission is granted. Otherwise it
     * hides the overlay and stops, the same way setupCallerInfo does.
     */
    private void initRegisterBroadcastReceiver() {
        if (view == null) {
            stopSelf();
        } else {
            if (hasPermissions(this, Manifest.permission.READ_CONTACTS)) {
                receiver = new BroadcastReceiver() {
                    @SuppressLint("WrongConstant")
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();
                        if (action != null) {
                            if (action.equals("android.intent.action.PHONE_STATE")) {
                                // OFFHOOK arrives once a call is active, whether it was answered
                                // here, answered elsewhere or dialled out. The overlay then
                                // switches to the in-call layout and hands over to
                                // CallScreenActivity.
                                if (intent.getStringExtra("state").equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {

                                    LinearLayout acceptLayout = view.findViewById(R.id.acceptLayout);
                                    acceptLayout.setVisibility(View.GONE);

                                    LinearLayout muteButtonLayout = view.findViewById(R.id.muteButtonLayout);
                                    muteButtonLayout.setVisibility(View.INVISIBLE);

                                    LinearLayout messageButtonLayout = view.findViewById(R.id.messageButtonLayout);
                                    messageButtonLayout.setVisibility(View.INVISIBLE);

                                    LinearLayout rejectLayout = view.findViewById(R.id.rejectLayout);

                                    // Full-width params are set first. setupCustomThemeParameters
                                    // then overrides them for themes 3, 6 and 8 and sets the
                                    // end-call label for the themes it knows.
                                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                    layoutParams.bottomMargin = (int) convertDpToPixel(30, LED_CallScreenService.this);
                                    rejectLayout.setLayoutParams(layoutParams);

                                    setupCustomThemeParameters();

                                    LinearLayout toggleSpeakerMicLayout = view.findViewById(R.id.toggleSpeakerMicLayout);
                                    toggleSpeakerMicLayout.setVisibility(View.VISIBLE);

                                    // The end button on the overlay is disabled at this point,
                                    // which leaves the call controls to the activity.
                                    rejectLayout.setEnabled(false);

                                    // The name is looked up again from contacts, so a debug name
                                    // set in setupCallerInfo is replaced here.
                                    // chronometerStartTime is still 0 if the call went off-hook
                                    // without startChronometer having run.
                                    name = getContactNameFromPhoneContacts(LED_CallScreenService.this, phoneNumber);
                                    Intent i = new Intent(context,CallScreenActivity.class);
                                    i.putExtra("phoneNumber", phoneNumber);
                                    i.putExtra("name", name);
                                    i.putExtra("is_incoming", isIncoming);
                                    i.putExtra("chronometer_start_time", chronometerStartTime);
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    System.out.println("startActivityy 2");
                                    startActivity(i);
                                    // The overlay stays visible for 2200 ms so it covers the
                                    // screen while the activity starts, then it is hidden.
                                    new Handler().postDelayed(new HideViewRunnable(), 2200);
                                }
                            }

                        }
                    }

                    class HideViewRunnable implements Runnable {
                        @Override
                        public void run() {
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                        }
                    }
                };
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.intent.action.PHONE_STATE");
                registerReceiver(receiver, filter);

            } else {
                Toast.makeText(this, getString(R.string.please_accept_all_perms), Toast.LENGTH_LONG).show();

                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                stopSelf();
            }
        }
    }

    /**
     * Hides the overlay without stopping the service, so the receivers stay registered until the
     * service is destroyed.
     */
    class HideViewAfterDelayRunnable implements Runnable {
        @Override
        public void run() {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reads phoneNumber, name, isIncoming and chronometerStartTime when it runs, not when it is
     * posted. It therefore picks up any change made during the 200 ms delay.
     */
    class StartCallScreenRunnable implements Runnable {
        @SuppressLint("WrongConstant")
        @Override
        public void run() {

            Intent i = new Intent(LED_CallScreenService.this, CallScreenActivity.class);
            i.putExtra("phoneNumber", phoneNumber);
            i.putExtra("name", name);
            i.putExtra("is_incoming", isIncoming);
            i.putExtra("chronometer_start_time", chronometerStartTime);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            System.out.println("startActivityy 1");
            startActivity(i);
        }
    }

    /**
     * With the base set to the current elapsedRealtime, the display starts at 00:00. The same base
     * is kept so CallScreenActivity can continue the count. The incoming dots animation is stopped
     * at the same time.
     */
    public void startChronometer() {
        if (view != null) {
            Chronometer mChronometer = view.findViewById(R.id.chronometer);

            mChronometer.setVisibility(View.VISIBLE);
            chronometerStartTime = SystemClock.elapsedRealtime();
            mChronometer.setBase(chronometerStartTime);
            mChronometer.start();

            stopDotsAnimation();
        }
    }

    /**
     * Silences the ringer for the rest of the call. On recent Android versions, setRingerMode can
     * throw SecurityException when it would change Do Not Disturb without policy access. The
     * exception is caught and clickedMute stays false.
     */
    public void mute() {
        try {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);

            clickedMute = true;
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    public void unMute() {

        try {
            if (clickedMute) {
// Use new API for unmute if applicable
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    audioManager.getStreamVolume(AudioManager.STREAM_RING);
                    audioManager.adjustStreamVolume(AudioManager.STREAM_RING,
                    AudioManager.ADJUST_UNMUTE,
                    0);
                } else {
// Old deprecated API call
                    audioManager.setStreamMute(AudioManager.STREAM_RING, false);
                }
                audioManager.setRingerMode(ringerModeOnStart);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }


    public void sendSMS() {
        // The call is ended the same way as the reject button, without the delayed stop, and the
        // messaging app opens addressed to the caller.
        rejectCall();
        // The service context has no task, so FLAG_ACTIVITY_NEW_TASK is required to start the
        // messaging activity. The smsto URI addresses the message to the caller's number.
        startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneNumber))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

    }

    /**
     * Scales by densityDpi over the 160 dpi baseline. For example, 30 dp at 420 dpi is 30 × 2.625
     * = 78.75, which callers truncate to 78 px.
     */
    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * (metrics.densityDpi / 160f);
    }

    /**
     * Finds the contact id for the number, then opens that contact's full-size display photo. It
     * falls back to the bundled placeholder when there is no match, no photo or an unreadable
     * image.
     */
    public Bitmap retrieveContactPhoto(Context context, String number) {
        ContentResolver contentResolver = context.getContentResolver();
        String contactId = null;
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));

        String[] projection = new String[]
                {
                        ContactsContract.PhoneLookup.DISPLAY_NAME,
                        ContactsContract.PhoneLookup._ID
                };
        try {
            Cursor cursor =
                    contentResolver.query(uri, projection, null, null, null);

            if (cursor != null) {
                // If several contacts match, the loop keeps the id from the last row.
                while (cursor.moveToNext()) {
                    contactId =
                            cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
                }
                cursor.close();
            }
        } catch (SQLiteException sqlException) {
            sqlException.printStackTrace();
        }

        // The placeholder is decoded first, so every later fallback has something to return.
        Bitmap photo = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.ic_contact_picture_180_holo_light);

        try {
            // For an unknown number, contactId is null and Long.valueOf throws
            // NumberFormatException, which is caught below. A contact with no display photo makes
            // openAssetFileDescriptor throw FileNotFoundException, which is handled in the
            // IOException branch.
            AssetFileDescriptor fd = context.getContentResolver().openAssetFileDescriptor(Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(contactId)),
                    ContactsContract.Contacts.Photo.DISPLAY_PHOTO), "r");
            InputStream inputStream = null;
            if (fd != null)
                inputStream = fd.createInputStream();
            if (inputStream != null ) {
                // decodeStream gives null for data it cannot decode. The null check at the end
                // then swaps in the placeholder.
                photo = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // after a read error the default picture is returned, unless none was loaded
            if (photo == null) {
                return null;
            }
            return BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.ic_contact_picture_180_holo_light);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        if (photo != null) {
            return photo;
        } else {
            return BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.ic_contact_picture_180_holo_light);
        }
    }

    /**
     * Clips the bitmap to a circle. It draws an opaque disc into a transparent canvas, then draws
     * the image with SRC_IN so that only pixels inside the disc remain. The input must not be
     * null. For a 180×180 image, the disc is centred at (90, 90) with radius 90. Half the width is
     * used as the radius, so a non-square image is cut by its width.
     */
    public Bitmap getCroppedBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        paint.setAntiAlias(true);
        // Clears the output to fully transparent, so everything outside the disc stays
        // transparent.
        canvas.drawARGB(0, 0, 0, 0);
        // Only the alpha of this grey matters. SRC_IN keeps the source image's colours wherever
        // the disc is opaque.
        paint.setColor(0xff424242);
        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2,
                bitmap.getWidth() / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    private void setupFinishReceiver() {
        // A later start command replaces the receiver of the one before.
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }
        // On the "missed_call_stop_service" action, the buttons are greyed out straight away and
        // the service stops 2000 ms later, so the call-ended label can be seen first.
        broadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null) {
                    if (action.equals("missed_call_stop_service")) {
                        disableButtons();

                        new Handler().postDelayed(new StopSelfRunnable(), 2000);
                    }
                }
            }

            class StopSelfRunnable implements Runnable {
                @Override
                public void run() {
                    stopSelf();
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("missed_call_stop_service");
        registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * Marks the call as ended. It tints the four button images with a color whose alpha is 2 out
     * of 255, disables their layouts so taps are ignored, and stops the dots animation. The view
     * must still be non-null.
     */
    private void disableButtons() {
        TextView callTypeLabelTextView = view.findViewById(R.id.callTypeLabelTextView);
        callTypeLabelTextView.setText(getString(R.string.call_ended_label));

        int IGNORE_COLOR = Color.argb(2, 0, 0, 0);
        ImageView acceptCallImageButton = view.findViewById(R.id.acceptCallImageButton);
        acceptCallImageButton.setColorFilter(IGNORE_COLOR);

        ImageView rejectCallImageButton = view.findViewById(R.id.rejectCallImageButton);
        rejectCallImageButton.setColorFilter(IGNORE_COLOR);

        ImageView muteButton = view.findViewById(R.id.muteButton);
        muteButton.setColorFilter(IGNORE_COLOR);

        ImageView messageButton = view.findViewById(R.id.messageButton);
        messageButton.setColorFilter(IGNORE_COLOR);

        LinearLayout acceptCallLayout = view.findViewById(R.id.acceptLayout);
        acceptCallLayout.setEnabled(false);

        LinearLayout rejectCallLayout = view.findViewById(R.id.rejectLayout);
        rejectCallLayout.setEnabled(false);

        LinearLayout muteButtonLayout = view.findViewById(R.id.muteButtonLayout);
        muteButtonLayout.setEnabled(false);

        LinearLayout messageButtonLayout = view.findViewById(R.id.messageButtonLayout);
        messageButtonLayout.setEnabled(false);

        stopDotsAnimation();
    }

    /**
     * Plays a five-frame ripple every 300 ms. The middle dot appears, then pairs spread outward to
     * dots 1 and 7, and on the fifth tick all seven are hidden. One full cycle takes 1.5 s. The
     * total duration of 99,999,999 ms, about 27.8 hours, keeps the animation running until
     * stopDotsAnimation or onDestroy cancels it.
     */
    private void setupAnimationTimer() {
        final ImageView dot1ImageView = view.findViewById(R.id.dot1ImageView);
        final ImageView dot2ImageView = view.findViewById(R.id.dot2ImageView);
        final ImageView dot3ImageView = view.findViewById(R.id.dot3ImageView);
        final ImageView dot4ImageView = view.findViewById(R.id.dot4ImageView);
        final ImageView dot5ImageView = view.findViewById(R.id.dot5ImageView);
        final ImageView dot6ImageView = view.findViewById(R.id.dot6ImageView);
        final ImageView dot7ImageView = view.findViewById(R.id.dot7ImageView);

        animationTimer = new CountDownTimer(99999999, 300) {

            // Frame counter held inside the timer. It runs 1 to 4 while showing dots and returns
            // to 1 on frame 5.
            int frame = 1;

            public void onTick(long millisUntilFinished) {
                switch (frame) {
                    case 1:
                        dot4ImageView.setVisibility(View.VISIBLE);
                        frame++;
                        break;
                    case 2:
                        dot3ImageView.setVisibility(View.VISIBLE);
                        dot5ImageView.setVisibility(View.VISIBLE);
                        frame++;
                        break;
                    case 3:
                        dot2ImageView.setVisibility(View.VISIBLE);
                        dot6ImageView.setVisibility(View.VISIBLE);
                        frame++;
                        break;
                    case 4:
                        dot1ImageView.setVisibility(View.VISIBLE);
                        dot7ImageView.setVisibility(View.VISIBLE);
                        frame++;
                        break;
                    case 5:
                        frame = 1;

                        dot1ImageView.setVisibility(View.INVISIBLE);
                        dot2ImageView.setVisibility(View.INVISIBLE);
                        dot3ImageView.setVisibility(View.INVISIBLE);
                        dot4ImageView.setVisibility(View.INVISIBLE);
                        dot5ImageView.setVisibility(View.INVISIBLE);
                        dot6ImageView.setVisibility(View.INVISIBLE);
                        dot7ImageView.setVisibility(View.INVISIBLE);

                        break;
                }
            }

            public void onFinish() {
            }
        }.start();
    }

    /**
     * Cancels the timer and hides all seven dots, so none stay visible from a half-finished cycle.
     * It needs a non-null view.
     */
    private void stopDotsAnimation() {
        if (animationTimer != null) {
            animationTimer.cancel();
        }

        final ImageView dot1ImageView = view.findViewById(R.id.dot1ImageView);
        final ImageView dot2ImageView = view.findViewById(R.id.dot2ImageView);
        final ImageView dot3ImageView = view.findViewById(R.id.dot3ImageView);
        final ImageView dot4ImageView = view.findViewById(R.id.dot4ImageView);
        final ImageView dot5ImageView = view.findViewById(R.id.dot5ImageView);
        final ImageView dot6ImageView = view.findViewById(R.id.dot6ImageView);
        final ImageView dot7ImageView = view.findViewById(R.id.dot7ImageView);

        dot1ImageView.setVisibility(View.INVISIBLE);
        dot2ImageView.setVisibility(View.INVISIBLE);
        dot3ImageView.setVisibility(View.INVISIBLE);
        dot4ImageView.setVisibility(View.INVISIBLE);
        dot5ImageView.setVisibility(View.INVISIBLE);
        dot6ImageView.setVisibility(View.INVISIBLE);
        dot7ImageView.setVisibility(View.INVISIBLE);
    }

    /**
     * After a tap, further taps are ignored for 1000 ms. It reads the real speakerphone state from
     * AudioManager rather than a stored flag, and tints the button green while the speaker is on.
     */
    private void toggleSpeaker() {

        if (canToggleSpeaker) {
            canToggleSpeaker = false;

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    canToggleSpeaker = true;
                }
            }, 1000);

            if (view != null) {
                ImageView toggleSpeakerButton = view.findViewById(R.id.toggleSpeakerButton);

                // Check if speaker is on
                if(audioManager.isSpeakerphoneOn())
                {
                    audioManager.setSpeakerphoneOn(false);
                    toggleSpeakerButton.clearColorFilter();
                }
                else
                {
                    audioManager.setSpeakerphoneOn(true);

                    int ACTIVE_COLOR = Color.argb(255, 105, 240, 174);

                    toggleSpeakerButton.setColorFilter(ACTIVE_COLOR);
                }
            }
        }
    }

    /**
     * This is the microphone version of toggleSpeaker, with the same 1000 ms debounce. The button
     * is tinted green while the microphone is muted and the tint is cleared when it is unmuted.
     */
    private void toggleMicrophone() {

        if (canToggleMic) {
            canToggleMic = false;

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    canToggleMic = true;
                }
            }, 1000);

            if (view != null) {
                ImageView toggleMicrophoneButton = view.findViewById(R.id.toggleMicrophoneButton);

                // Check if microphone is muted
                if(audioManager.isMicrophoneMute())
                {
                    audioManager.setMicrophoneMute(false);
                    toggleMicrophoneButton.clearColorFilter();
                }
                else
                {
                    audioManager.setMicrophoneMute(true);

                    int ACTIVE_COLOR = Color.argb(255, 105, 240, 174);

                    toggleMicrophoneButton.setColorFilter(ACTIVE_COLOR);
                }
            }
        }
    }

    /**
     * Returns false as soon as any listed permission is not granted. It returns true when every
     * permission is granted, when the list is empty or null, when the context is null, and below
     * M, where permissions are granted at install time.
     */
    private boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
}
