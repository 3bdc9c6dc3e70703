/*
 * Shows a themed full-screen call display over the lock screen with the caller's name, number,
 * contact photo, a running timer, and speaker, microphone and end-call buttons. onCreate loads the
 * layout chosen by the stored theme id, fills in the caller data from the intent, registers a
 * receiver for the finish_activity broadcast and starts the timer, in that order, because the
 * later steps look up views in the layout set first. The call counts as over when that broadcast
 * arrives, or when the audio mode is not MODE_IN_CALL on resume or back press. Each of those paths
 * opens AfterCallActivity and finishes this screen. Ending the call disables the controls but
 * leaves the screen up unless the attempt throws.
 */
package com.calvatia.ringing.flashlight.callscreen;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvatia.ringing.flashlight.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

import net.grandcentrix.tray.AppPreferences;

public class CallScreenActivity extends Activity {

    /**
     * Elapsed-realtime base for the chronometer, taken from the chronometer_start_time extra; 0
     * means start counting from now.
     */
    private long chronometerStartTime = 0;
    BroadcastReceiver broadcastReceiver;
    /**
     * Debounce flags: each toggle clears its flag and a handler sets it back after 1000 ms, so
     * taps within that second are ignored.
     */
    private boolean canToggleMic = true;
    private boolean canToggleSpeaker = true;

    private ImageView contactPicImageView;
    /**
     * Set only for outgoing calls; it is cancelled in stopDotsAnimation and in onDestroy, and both
     * check for null first.
     */
    private CountDownTimer animationTimer;
    private RelativeLayout rootLayout;

    /**
     * Theme id read from preferences in setCallScreen; it picks the layout and, in
     * setupCustomThemeParameters, how the reject button is laid out.
     */
    private int selectedThemeID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v("CallScreenActivity", "Activity started");

        super.onCreate(savedInstanceState);
        setCallScreen();

        Window window = getWindow();

        // FLAG_DISMISS_KEYGUARD is only added below API 26. From API 26 on only
        // FLAG_SHOW_WHEN_LOCKED is set, so the screen shows over the lock screen without unlocking
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {

            chronometerStartTime = bundle.getLong("chronometer_start_time", 0);
        }
        // setCallScreen must have run first, because these calls find their views in the layout it
        // set.
        setupCallerInfo();
        setupFinishReceiver();
        startChronometer();
    }

    private void setCallScreen(){

        AppPreferences appPreferences = new AppPreferences(this);
        // The default of 16 applies when no theme was stored. Ids of 0 or less fall back to layout
        // 1; any other id is turned into a layout name, so id 6 loads activity_call_screen_6.
        selectedThemeID = appPreferences.getInt("selected_theme_id", 16);

        if (selectedThemeID <= 0) {

            setContentView(R.layout.activity_call_screen_1);

        } else {

            int resourceID = getResources().getIdentifier("activity_call_screen_" + selectedThemeID,
                    "layout", getPackageName());

            setContentView(resourceID);
        }
    }

    private void setupCallerInfo() {

        // Here the accept, mute and message controls are hidden, which leaves the reject button as
        // the only call action on screen.
        LinearLayout acceptLayout = (LinearLayout) findViewById(R.id.acceptLayout);
        acceptLayout.setVisibility(View.INVISIBLE);

        LinearLayout muteButton = (LinearLayout) findViewById(R.id.muteButtonLayout);
        muteButton.setVisibility(View.INVISIBLE);

        LinearLayout messageButton = (LinearLayout) findViewById(R.id.messageButtonLayout);
        messageButton.setVisibility(View.INVISIBLE);

        final LinearLayout rejectLayout = (LinearLayout) findViewById(R.id.rejectLayout);

        // Default reject-button placement is full width, pinned to the bottom with a 30 dp margin.
        // setupCustomThemeParameters may replace these params for some themes, so it has to run
        // after this.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.bottomMargin = (int)convertDpToPixel(30, this);
        rejectLayout.setLayoutParams(params);

        setupCustomThemeParameters();

        rejectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                rejectCall();
            }
        });

        // The reject button ignores taps for the first 1500 ms after the screen is built; the
        // handler re-enables it on the main thread.
        rejectLayout.setEnabled(false);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                rejectLayout.setEnabled(true);
            }
        }, 1500);

        Bundle bundle = getIntent().getExtras();

        // Defaults used when the intent has no extras: an empty number, which leads to finish
        // below, and an incoming call.
        String name = "";
        String phoneNumber = "";
        boolean isIncoming = true;

        if (bundle != null) {

            name = bundle.getString("name");
            phoneNumber = bundle.getString("phoneNumber");
            isIncoming = bundle.getBoolean("is_incoming", true);
        }

        TextView nameTextView = (TextView) findViewById(R.id.nameTextView);
        TextView phoneNumberTextView = (TextView) findViewById(R.id.phoneNumberTextView);

        // With a name, the number goes in the number view and the name in the name view. Without a
        // name, the number moves into the name view and the number view reads the unknown string.
        // finish only schedules the close, so the remaining setup below still runs.
        if (phoneNumber != null && !phoneNumber.isEmpty()) {

            if (name != null && !name.isEmpty()) {

                phoneNumberTextView.setText(phoneNumber);
                nameTextView.setText(name);

            } else {

                phoneNumberTextView.setText(R.string.unknown);
                nameTextView.setText(phoneNumber);
            }

        } else {

            finish();
        }

        TextView callTypeLabelTextView = (TextView) findViewById(R.id.callTypeLabelTextView);

        if (isIncoming) {

            callTypeLabelTextView.setText(getString(R.string.incoming_label));

        } else {

            callTypeLabelTextView.setText(getString(R.string.outgoing_label));
            // Outgoing calls animate the dots; the handler stops the animation after 15 s if
            // nothing has stopped it sooner.
            setupAnimationTimer();

            Handler handler2 = new Handler();
            handler2.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopDotsAnimation();
                }
            }, 15000);
        }

        contactPicImageView = (ImageView) findViewById(R.id.contactPicImageView);

        // The photo comes back as the placeholder when no contact or display photo is found, so
        // cropping receives either the contact's photo or the placeholder.
        Bitmap bitmap = retrieveContactPhoto(this, phoneNumber);
        Bitmap croppedBitmap = getCroppedBitmap(bitmap);
        contactPicImageView.setImageBitmap(croppedBitmap);

        View toggleSpeakerMicLayout = findViewById(R.id.toggleSpeakerMicLayout);
        // The speaker and microphone toggles are shown for every theme, and onResume syncs their
        // tints with the audio state.
        toggleSpeakerMicLayout.setVisibility(View.VISIBLE);

        LinearLayout toggleSpeakerButtonLayout = (LinearLayout) findViewById(R.id.toggleSpeakerButtonLayout);

        toggleSpeakerButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                toggleSpeaker();
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());

                mFirebaseAnalytics.logEvent("toggle_speaker_clicked", null);
            }
        });

        LinearLayout toggleMicButtonLayout = (LinearLayout) findViewById(R.id.toggleMicrophoneButtonLayout);

        toggleMicButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                toggleMicrophone();
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());

                mFirebaseAnalytics.logEvent("toggle_microphone_clicked", null);
            }
        });
    }

    private void setupCustomThemeParameters(){

        // Overrides the default reject-button placement from setupCallerInfo for the listed
        // themes. Themes 3, 6 and 8 get a centred, wrap-content button padded 45 dp left and right
        // and 20 dp top and bottom. Themes 1, 2, 4, 5, 7, 9 and 10 keep full width. Each listed
        // theme relabels the button end_call. Any other id, such as the default 16, keeps the
        // params from setupCallerInfo and the label from its layout.
        switch (selectedThemeID) {

            case 6:

                LinearLayout rejectLayout6 = (LinearLayout) findViewById(R.id.rejectLayout);
                RelativeLayout.LayoutParams rejectLayout6Params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rejectLayout6Params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                rejectLayout6Params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                rejectLayout6Params.bottomMargin = (int)convertDpToPixel(30, this);
                rejectLayout6.setLayoutParams(rejectLayout6Params);

                int paddingInPixels = (int)convertDpToPixel(45, this);
                int paddingInPixels2 = (int)convertDpToPixel(20, this);
                rejectLayout6.setPadding(paddingInPixels, paddingInPixels2, paddingInPixels, paddingInPixels2);

                TextView rejectTextView6 = (TextView) findViewById(R.id.rejectTextView);
                rejectTextView6.setText(R.string.end_call);
                break;

            case 1:
            case 2:
            case 4:
            case 5:
            case 7:
            case 9:
            case 10:

                LinearLayout rejectLayout7 = (LinearLayout) findViewById(R.id.rejectLayout);
                RelativeLayout.LayoutParams params7 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params7.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params7.bottomMargin = (int)convertDpToPixel(30, this);
                rejectLayout7.setLayoutParams(params7);

                TextView rejectTextView7 = (TextView) findViewById(R.id.rejectTextView);
                rejectTextView7.setText(R.string.end_call);
                break;

            case 3:
                LinearLayout rejectLayout3 = (LinearLayout) findViewById(R.id.rejectLayout);
                RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params3.addRule(RelativeLayout.CENTER_HORIZONTAL);
                params3.bottomMargin = (int)convertDpToPixel(30, this);
                rejectLayout3.setLayoutParams(params3);

                int paddingInPixels3 = (int)convertDpToPixel(45, this);
                int paddingInPixels4 = (int)convertDpToPixel(20, this);
                rejectLayout3.setPadding(paddingInPixels3, paddingInPixels4, paddingInPixels3, paddingInPixels4);

                TextView rejectTextView3 = (TextView) findViewById(R.id.rejectTextView);
                rejectTextView3.setText(R.string.end_call);
                break;


            case 8:
                LinearLayout rejectLayout8 = (LinearLayout) findViewById(R.id.rejectLayout);
                RelativeLayout.LayoutParams params8 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params8.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params8.addRule(RelativeLayout.CENTER_HORIZONTAL);
                params8.bottomMargin = (int)convertDpToPixel(30, this);
                rejectLayout8.setLayoutParams(params8);

                int paddingInPixels5 = (int)convertDpToPixel(45, this);
                int paddingInPixels6 = (int)convertDpToPixel(20, this);
                rejectLayout8.setPadding(paddingInPixels5, paddingInPixels6, paddingInPixels5, paddingInPixels6);

                TextView rejectTextView8 = (TextView) findViewById(R.id.rejectTextView);
                rejectTextView8.setText(R.string.end_call);
                break;
        }
    }

    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // densityDpi over 160 is the scale from dp to pixels; at 480 dpi, 30 dp gives 30 × 3 = 90
        // px. Callers truncate the result to int.
        return dp * (metrics.densityDpi / 160f);
    }

    public Bitmap retrieveContactPhoto(Context context, String number) {

        // Stays null when the lookup finds no contact. Long.valueOf below then throws
        // NumberFormatException, which is caught, and the placeholder is returned.
        String contactID = null;

        ContentResolver contentResolver = context.getContentResolver();
        Uri phoneUri = null;

        try {
            phoneUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        if (phoneUri != null) {

            Cursor cursor = null;

            try {
                cursor = contentResolver.query(phoneUri,
                        new String[]{ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts._ID}, null, null, null);

                if (cursor != null) {

                    // When several contacts match the number, each row overwrites contactID, so
                    // the last row's id is used.
                    while (cursor.moveToNext()) {

                        contactID = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                    }
                    cursor.close();
                }

            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        }

        // Placeholder result, kept on every path where the contact's photo cannot be read and
        // decoded.
        Bitmap photo = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_contact_picture_180_holo_light);
        AssetFileDescriptor afd = null;

        try {

            // DISPLAY_PHOTO is the contact's full-size photo. For a contact without one,
            // openAssetFileDescriptor throws FileNotFoundException, an IOException caught below.
            Uri nameUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(contactID));

            Uri contactUri = Uri.withAppendedPath(nameUri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);

            afd = getContentResolver().openAssetFileDescriptor(contactUri, "r");

            InputStream inputStream = null;

            if (afd != null) {

                inputStream = afd.createInputStream();
            }

            if (inputStream != null) {

                Bitmap decoded = BitmapFactory.decodeStream(inputStream);

                // The contact picture layout is hidden, and the placeholder kept, when the stream
                // does not decode to a bitmap.
                if (decoded == null) {

                    findViewById(R.id.contactPictureLayout).setVisibility(View.GONE);

                } else {

                    photo = decoded;
                    findViewById(R.id.contactPictureLayout).setVisibility(View.VISIBLE);
                }

                inputStream.close();
            }

        } catch (IOException e) {

            e.printStackTrace();

        } catch (NumberFormatException e) {

            e.printStackTrace();

        } catch (OutOfMemoryError e) {

            // An out-of-memory error while decoding is caught like the exceptions above, leaving
            // the placeholder as the result.
            e.printStackTrace();
        } finally {
            // Closing the descriptor also releases the stream's file when decoding failed.
            if (afd != null) {
                try {
                    afd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return photo;
    }

    public Bitmap getCroppedBitmap(Bitmap bitmap) {


        // Masks the bitmap to a circle. A filled circle is drawn on a transparent ARGB_8888
        // canvas, then SRC_IN keeps the bitmap's pixels only where the circle is. For a 180 × 180
        // bitmap the circle is centred at (90, 90) with radius 90. A bitmap wider than it is tall
        // still gets radius width / 2, so its circle is clipped at the top and bottom.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();

        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        // The paint colour only marks the circle's area; SRC_IN replaces it with the bitmap's
        // pixels.
        paint.setColor(0xff424242);
        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getWidth() / 2, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    private void setupFinishReceiver() {

        broadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();

                // Receiving finish_activity treats the call as over: the after-call screen is
                // opened and this screen finishes.
                if (action.equals("finish_activity")) {

                    Log.d("TAG", "finish_activity broadcastReceiver.");
                    openAfterCallActivity();
                }

            }
        };

        // Registered for the activity's lifetime and unregistered in onDestroy.
        registerReceiver(broadcastReceiver, new IntentFilter("finish_activity"));
    }

    private void openAfterCallActivity(){

        // The name and number for AfterCallActivity are read from this screen's views and intent
        // before finish is called.
        startAfterCallActivity();
        finish();
    }

    private void startAfterCallActivity(){

        TextView nameTextView = (TextView) findViewById(R.id.nameTextView);
        TextView numberTextView = (TextView) findViewById(R.id.phoneNumberTextView);
        Intent afterCall = new Intent(this, AfterCallActivity.class);
        // When no contact name was found, the name view holds the number, so AfterCallActivity
        // shows the number as the name.
        afterCall.putExtra("callerName", nameTextView.getText().toString());
        // The number view may show the "unknown" label, so the real number comes from the intent.
        afterCall.putExtra("phoneNumber", getIntent().getStringExtra("phoneNumber"));
        startActivity(afterCall);
    }

    private void startChronometer() {

        Chronometer mChronometer = (Chronometer) findViewById(R.id.chronometer);
        mChronometer.setVisibility(View.VISIBLE);

        // Chronometer bases use elapsedRealtime time, so a passed base makes the timer show the
        // time since that moment. For example, a base 65 000 ms in the past shows 01:05.
        if (chronometerStartTime == 0) {

            mChronometer.setBase(SystemClock.elapsedRealtime());

        } else {

            mChronometer.setBase(chronometerStartTime);
        }

        mChronometer.start();
    }

    @Override
    public void onDestroy() {

        if (broadcastReceiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException if the receiver is not
                // registered; it is caught and logged.
                unregisterReceiver(broadcastReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        if (animationTimer != null) {

            animationTimer.cancel();
        }

        super.onDestroy();
    }

    private void rejectCall() {
        // The screen is switched to its ended state before the attempt to end the call.
        disableButtons();

        try {

            // Ends the call through the hidden ITelephony interface via reflection
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            Class c = Class.forName(tm.getClass().getName());
            Method m = c.getDeclaredMethod("getITelephony");
            m.setAccessible(true);
            Object telephonyService = m.invoke(tm);

            c = Class.forName(telephonyService.getClass().getName());
            m = c.getDeclaredMethod("endCall");
            m.invoke(telephonyService);

        } catch (Exception e) {
            // Any failure in the reflective calls finishes the screen at once. On success the
            // screen stays in its ended state until the finish_activity broadcast or an audio-mode
            // check opens the after-call screen.
            e.printStackTrace();
            finish();
        }
    }

    @Override
    public void onBackPressed() {

        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // An audio mode other than MODE_IN_CALL means the call is over, so back opens the
        // after-call screen. During a call, back only moves the task behind others and keeps this
        // screen alive.
        if (am.getMode() != AudioManager.MODE_IN_CALL) {

            openAfterCallActivity();

        } else {

            moveTaskToBack(true);
        }
    }

    /**
     * Called from the speaker button's listener, which logs an analytics event after every tap,
     * including taps ignored by the debounce.
     */
    private void toggleSpeaker() {

        if (canToggleSpeaker) {

            // Cleared before the audio change, so a second tap within the next second does
            // nothing.
            canToggleSpeaker = false;

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    canToggleSpeaker = true;
                }
            }, 1000);

            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            ImageView toggleSpeakerButton = (ImageView) findViewById(R.id.toggleSpeakerButton);

            // The new state is the opposite of the current one, and the icon tint follows it:
            // tinted while the speaker is on, cleared when it is off.
            if (audioManager.isSpeakerphoneOn()) {

                audioManager.setSpeakerphoneOn(false);
                toggleSpeakerButton.clearColorFilter();

            } else {

                audioManager.setSpeakerphoneOn(true);
                toggleSpeakerButton.setColorFilter(android.graphics.Color.argb(255, 105, 240, 174));
            }
        }
    }

    private void toggleMicrophone() {

        if (canToggleMic) {

            canToggleMic = false;

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    canToggleMic = true;
                }
            }, 1000);

            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            ImageView toggleMicrophoneButton = (ImageView) findViewById(R.id.toggleMicrophoneButton);

            // Same pattern as toggleSpeaker: the current mute state is inverted and the icon stays
            // tinted while muted.
            if (audioManager.isMicrophoneMute()) {

                audioManager.setMicrophoneMute(false);
                toggleMicrophoneButton.clearColorFilter();

            } else {

                audioManager.setMicrophoneMute(true);
                toggleMicrophoneButton.setColorFilter(android.graphics.Color.argb(255, 105, 240, 174));
            }
        }
    }

    /**
     * Re-reads the speaker and mute state from AudioManager and sets both tints to match, so the
     * icons reflect changes made while this screen was not in front.
     */
    private void refreshSpeakerMic() {

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        ImageView toggleSpeakerButton = (ImageView) findViewById(R.id.toggleSpeakerButton);

        if (audioManager.isSpeakerphoneOn()) {

            toggleSpeakerButton.setColorFilter(android.graphics.Color.argb(255, 105, 240, 174));

        } else {

            toggleSpeakerButton.clearColorFilter();
        }

        ImageView toggleMicrophoneButton = (ImageView) findViewById(R.id.toggleMicrophoneButton);

        if (audioManager.isMicrophoneMute()) {

            toggleMicrophoneButton.setColorFilter(android.graphics.Color.argb(255, 105, 240, 174));

        } else {

            toggleMicrophoneButton.clearColorFilter();
        }
    }

    private void disableButtons() {

        TextView callTypeLabelTextView = (TextView) findViewById(R.id.callTypeLabelTextView);
        callTypeLabelTextView.setText(getString(R.string.call_ended_label));

        final Chronometer chronometer = (Chronometer) findViewById(R.id.chronometer);
        chronometer.stop();

        // Black with alpha 2 out of 255, used as the colour filter on each button icon while its
        // layout is disabled.
        int color = android.graphics.Color.argb(2, 0, 0, 0);

        ImageView acceptCallImageButton = (ImageView) findViewById(R.id.acceptCallImageButton);
        ImageView rejectCallImageButton = (ImageView) findViewById(R.id.rejectCallImageButton);
        ImageView muteButton = (ImageView) findViewById(R.id.muteButton);
        ImageView messageButton = (ImageView) findViewById(R.id.messageButton);

        acceptCallImageButton.setColorFilter(color);
        rejectCallImageButton.setColorFilter(color);
        muteButton.setColorFilter(color);
        messageButton.setColorFilter(color);

        LinearLayout acceptLayout = (LinearLayout) findViewById(R.id.acceptLayout);
        LinearLayout rejectLayout = (LinearLayout) findViewById(R.id.rejectLayout);
        LinearLayout muteButtonLayout = (LinearLayout) findViewById(R.id.muteButtonLayout);
        LinearLayout messageButtonLayout = (LinearLayout) findViewById(R.id.messageButtonLayout);

        // Disabled layouts no longer deliver clicks, so rejectCall and the toggles cannot run
        // again after the call ends.
        acceptLayout.setEnabled(false);
        rejectLayout.setEnabled(false);
        muteButtonLayout.setEnabled(false);
        messageButtonLayout.setEnabled(false);

        ImageView toggleMicButton = (ImageView) findViewById(R.id.toggleMicrophoneButton);
        ImageView toggleSpeakerButton = (ImageView) findViewById(R.id.toggleSpeakerButton);

        toggleMicButton.setColorFilter(color);
        toggleSpeakerButton.setColorFilter(color);

        LinearLayout toggleSpeakerButtonLayout = (LinearLayout) findViewById(R.id.toggleSpeakerButtonLayout);
        LinearLayout toggleMicrophoneButtonLayout = (LinearLayout) findViewById(R.id.toggleMicrophoneButtonLayout);

        toggleSpeakerButtonLayout.setEnabled(false);
        toggleMicrophoneButtonLayout.setEnabled(false);

        // Also stops the outgoing-call dots; for incoming calls the timer is null and
        // stopDotsAnimation only hides the dots.
        stopDotsAnimation();
    }

    private void setupAnimationTimer() {

        final ImageView dot1ImageView = (ImageView) findViewById(R.id.dot1ImageView);
        final ImageView dot2ImageView = (ImageView) findViewById(R.id.dot2ImageView);
        final ImageView dot3ImageView = (ImageView) findViewById(R.id.dot3ImageView);
        final ImageView dot4ImageView = (ImageView) findViewById(R.id.dot4ImageView);
        final ImageView dot5ImageView = (ImageView) findViewById(R.id.dot5ImageView);
        final ImageView dot6ImageView = (ImageView) findViewById(R.id.dot6ImageView);
        final ImageView dot7ImageView = (ImageView) findViewById(R.id.dot7ImageView);

        // 99 999 999 ms, about 27.8 hours, gives an effectively open-ended run that ticks every
        // 300 ms.
        animationTimer = new CountDownTimer(99999999, 300) {

            // Frames 1 to 4 reveal dots from the centre outward (4; 3 and 5; 2 and 6; 1 and 7).
            // Frame 5 hides them all and restarts the cycle, so one cycle takes 5 × 300 = 1500 ms.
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

    private void stopDotsAnimation(){

        if (animationTimer != null) {

            animationTimer.cancel();
        }

        // The dots are also hidden directly, because cancelling the timer leaves whichever frame
        // was last shown on screen.
        ImageView dot1ImageView = (ImageView) findViewById(R.id.dot1ImageView);

        final ImageView dot2ImageView = (ImageView) findViewById(R.id.dot2ImageView);
        final ImageView dot3ImageView = (ImageView) findViewById(R.id.dot3ImageView);
        final ImageView dot4ImageView = (ImageView) findViewById(R.id.dot4ImageView);
        final ImageView dot5ImageView = (ImageView) findViewById(R.id.dot5ImageView);
        final ImageView dot6ImageView = (ImageView) findViewById(R.id.dot6ImageView);
        final ImageView dot7ImageView = (ImageView) findViewById(R.id.dot7ImageView);

        dot1ImageView.setVisibility(View.INVISIBLE);
        dot2ImageView.setVisibility(View.INVISIBLE);
        dot3ImageView.setVisibility(View.INVISIBLE);
        dot4ImageView.setVisibility(View.INVISIBLE);
        dot5ImageView.setVisibility(View.INVISIBLE);
        dot6ImageView.setVisibility(View.INVISIBLE);
        dot7ImageView.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Runs the same audio-mode check as onBackPressed each time the screen returns to the
        // front. Outside MODE_IN_CALL the after-call screen opens; otherwise the button tints are
        // refreshed.
        if (am.getMode() != AudioManager.MODE_IN_CALL) {

            openAfterCallActivity();

        } else {

            refreshSpeakerMic();
        }
    }
}
