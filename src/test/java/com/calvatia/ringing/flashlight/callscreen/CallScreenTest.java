/*
 * Tests the call-screen flow under Robolectric. A fake contacts provider knows one number, and the
 * setup registers it, grants contact reading, turns off the flash alert and makes bad image data
 * decode to null. Each call test broadcasts a phone state first, then starts LED_CallScreenService
 * and reads the newest view in its window manager as the overlay. Theme checks sample one pixel of
 * a background and of drawable "ss" plus the theme number, and in-call screens are also built
 * directly with the number and name as extras.
 */
package com.calvatia.ringing.flashlight.callscreen;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvatia.ringing.flashlight.AppTest;
import com.calvatia.ringing.flashlight.R;
import com.calvatia.ringing.flashlight.Settheme;
import com.calvatia.ringing.flashlight.SharePreferenceUtils;

import net.grandcentrix.tray.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 11-14: theme chooser, call overlay, in-call and after-call screens. */
public class CallScreenTest extends AppTest {

    /**
     * The only number the fake provider matches; any other number gets an empty cursor, so the
     * screens must show it bare.
     */
    static final String ALICE = "5550123";

    /** The phone's contacts: Alice alone. */
    public static class Contacts extends ContentProvider {
        /**
         * Returning true reports the provider as started, which it needs before any query reaches
         * it.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor's columns are exactly the requested projection, so the lookup code gets
            // every column it asked for.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Phone lookup URIs end with the number, so the last path segment decides the match.
            // For "5550999" no row is added, which is the unknown-caller case checked later.
            if (uri.getLastPathSegment().equals(ALICE)) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // Each column but DISPLAY_NAME is filled with "7"; a projection {DISPLAY_NAME,
                    // _ID} gives the row {"Alice", "7"}.
                    row[i] = projection[i].equals(ContactsContract.PhoneLookup.DISPLAY_NAME) ? "Alice" : "7";
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        /** Alice's photo is there, but does not decode. */
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            try {
                File photo = File.createTempFile("photo", ".jpg");
                // The file holds plain text, and with invalid image data disallowed in the setup,
                // decoding it yields no bitmap, so the screens go through their no-photo path.
                Files.write(photo.toPath(), "not a picture".getBytes());
                return ParcelFileDescriptor.open(photo, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException e) {
                // openFile may only throw FileNotFoundException, so the IO failure is wrapped in
                // one.
                throw new FileNotFoundException(e.toString());
            }
        }

        /**
         * The remaining members return null or 0; the tests only read from this provider.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void phone() {
        // Registering under ContactsContract.AUTHORITY routes the app's contact queries to the
        // fake provider.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        SharePreferenceUtils.getInstance(app).setCall(false);   // no flash alert in these calls
        ShadowBitmapFactory.setAllowInvalidImageData(false);   // a bad photo decodes to null, as on a phone
    }

    private void phoneState(String state, String number) {
        // The state and number travel in the same extras the platform's phone-state broadcast
        // uses, so the app's receivers read them as from a real call.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        // Called after every broadcast, before the test goes on to start the service or check the
        // screens.
        idle(0);
    }

    private static View overlay(ServiceController<?> service) {
        // The window manager is taken from the service, the context that adds the overlay.
        WindowManager wm = (WindowManager) service.get().getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        // The newest view is taken, so after a second service start the fresh overlay is read, not
        // the old one.
        return views.get(views.size() - 1);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private int colorOf(Drawable drawable) {
        // Requires a BitmapDrawable, or the cast throws. The pixel at (5, 5) stands for the whole
        // background.
        return ((BitmapDrawable) drawable).getBitmap().getPixel(5, 5);
    }

    private int themeColor(int theme) {
        // The drawable is found by name, e.g. theme 3 gives "ss3". getIdentifier returns 0 for a
        // missing name, so only themes that have an "ss" drawable can be compared this way.
        return colorOf(app.getResources().getDrawable(app.getResources().getIdentifier("ss" + theme, "drawable", app.getPackageName())));
    }

    private AudioManager audio() {
        return (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    @Test
    public void chooserSetsTheThirdThemeAndPreviewShowsItsOverlay() {
        Activity main = launch().get();
        click(main.getWindow().getDecorView(), R.id.bttn_call);
        ChooseThemeActivity chooser = startNext(ChooseThemeActivity.class);
        RecyclerView grid = (RecyclerView) chooser.findViewById(R.id.theme_grid);
        // The grid offers fourteen themes.
        assertEquals(14, grid.getAdapter().getItemCount());
        // Before any choice, the first theme carries the selection label.
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.img_label).getVisibility());

        // Tapping the item at index 2 moves the label there. The stored id is that index plus one,
        // the 3 checked after Set.
        grid.getChildAt(2).findViewById(R.id.img_bg).performClick();
        idle(100);
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.img_label).getVisibility());
        assertEquals(View.VISIBLE, grid.getChildAt(2).findViewById(R.id.img_label).getVisibility());

        click(chooser.getWindow().getDecorView(), R.id.bttn_set);
        assertEquals(3, new AppPreferences(app).getInt("selected_theme_id", 0));
        Settheme preview = startNext(Settheme.class);
        ImageView shown = (ImageView) preview.findViewById(R.id.img_bg_single);
        // The preview shows the chosen theme's own picture.
        assertEquals(themeColor(3), colorOf(shown.getDrawable()));
        idle(0);
        // The ad container holds a single ad view once the preview's queued work has run.
        assertEquals(1, ((ViewGroup) preview.findViewById(R.id.native_ad_container)).getChildCount());

        click(chooser.getWindow().getDecorView(), R.id.bttn_preview);
        // The preview overlay comes from the call-screen service, started directly here, and uses
        // the stored theme 3.
        View overlay = overlay(startService(LED_CallScreenService.class));
        assertEquals(themeColor(3), colorOf(overlay.getBackground()));
        assertEquals("Sample Caller", text(overlay, R.id.nameTextView));
    }

    @Test
    public void ringingCallShowsTheContactOrTheBareNumber() {
        // The ringing state is broadcast before the service starts, so the service finds the
        // caller's number when it builds the overlay.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, ALICE);
        ServiceController<LED_CallScreenService> service = startService(LED_CallScreenService.class);
        View overlay = overlay(service);
        // A known contact shows its name, with the number on the second line.
        assertEquals("Alice", text(overlay, R.id.nameTextView));
        assertEquals(ALICE, text(overlay, R.id.phoneNumberTextView));
        assertEquals("Incoming", text(overlay, R.id.callTypeLabelTextView));
        idle(300);
        // After 300 ms the fourth dot of the ringing animation is shown.
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.dot4ImageView).getVisibility());   // ringing dots
        // Destroying the first service makes the second overlay come from a fresh service.
        service.destroy();

        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5550999");
        overlay = overlay(startService(LED_CallScreenService.class));
        assertEquals("5550999", text(overlay, R.id.nameTextView));
        // For a number without a contact, the number takes the name line and "Unknown" the number
        // line.
        assertEquals("Unknown", text(overlay, R.id.phoneNumberTextView));
    }

    @Test
    public void muteSilencesUntilTheOverlayEndsAndRejectStopsIt() {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, ALICE);
        ServiceController<LED_CallScreenService> service = startService(LED_CallScreenService.class);
        overlay(service).findViewById(R.id.muteButtonLayout).performClick();
        // Mute puts the ringer in silent mode while the overlay lasts.
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio().getRingerMode());
        overlay(service).findViewById(R.id.rejectLayout).performClick();
        idle(2000);
        // Reject makes the service stop itself within 2 s.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // Once the service is destroyed, the ringer is back to normal, so mute outlasts the call
        // only while the overlay lives.
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio().getRingerMode());
    }

    @Test
    public void answeredCallOpensTheInCallAndAfterCallScreensAndTheNextCallAFreshOverlay() {
        // Theme 5 is stored before the call so the in-call screen is expected to pick it up.
        new AppPreferences(app).put("selected_theme_id", 5);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, ALICE);
        ServiceController<LED_CallScreenService> service = startService(LED_CallScreenService.class);
        // The audio mode is set to in-call before OFFHOOK arrives, as on a phone that answered.
        audio().setMode(AudioManager.MODE_IN_CALL);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, ALICE);
        CallScreenActivity inCall = startNext(CallScreenActivity.class);
        View root = inCall.getWindow().getDecorView();
        // The theme background sits on the first child of the content view.
        assertEquals(themeColor(5), colorOf(((ViewGroup) inCall.findViewById(android.R.id.content)).getChildAt(0).getBackground()));
        assertEquals("Alice", text(root, R.id.nameTextView));
        assertEquals(View.VISIBLE, root.findViewById(R.id.chronometer).getVisibility());
        idle(2000);
        // The chronometer's base is checked against elapsed time: after 2000 ms it should read
        // between 2 and 3 s.
        long counted = SystemClock.elapsedRealtime() - ((Chronometer) root.findViewById(R.id.chronometer)).getBase();
        assertTrue(counted >= 2000 && counted < 3000);   // counting since the screen opened

        click(root, R.id.toggleSpeakerButtonLayout);
        assertTrue(audio().isSpeakerphoneOn());
        // The speaker icon gets a colour filter to show that the speaker is on.
        assertNotNull(((ImageView) root.findViewById(R.id.toggleSpeakerButton)).getColorFilter());
        click(root, R.id.toggleMicrophoneButtonLayout);
        assertTrue(audio().isMicrophoneMute());

        phoneState(TelephonyManager.EXTRA_STATE_IDLE, ALICE);   // the call ends
        // IDLE after OFFHOOK closes the in-call screen and opens the after-call screen with the
        // same caller.
        assertTrue(inCall.isFinishing());
        AfterCallActivity after = startNext(AfterCallActivity.class);
        assertEquals("Alice", text(after.getWindow().getDecorView(), R.id.callerNameTextView));
        assertEquals(ALICE, text(after.getWindow().getDecorView(), R.id.callerNumberTextView));

        click(after.getWindow().getDecorView(), R.id.call_back_button);
        // Call-back first asks for CALL_PHONE permission rather than calling.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(after).getLastRequestedPermission().requestedPermissions[0]);
        click(after.getWindow().getDecorView(), R.id.message_button);
        assertMessagingTo(ALICE);
        // Sending a message also closes the after-call screen.
        assertTrue(after.isFinishing());

        // Android ends the service that the app stops, so the next call gets a fresh overlay
        assertEquals(LED_CallScreenService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The stopped service is destroyed by hand, as the platform would do, before the next call
        // rings.
        service.destroy();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5550999");
        View next = overlay(startService(LED_CallScreenService.class));
        assertEquals(View.VISIBLE, next.getVisibility());
        assertEquals("5550999", text(next, R.id.nameTextView));
    }

    /**
     * Takes the next started activity and checks it is an SMS compose intent to the number. It is
     * returned so callers can check more, such as its flags.
     */
    private Intent assertMessagingTo(String number) {
        Intent message = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, message.getAction());
        assertEquals("smsto:" + number, message.getDataString());
        return message;
    }

    @Test
    public void messageOnTheRingingOverlayOpensMessagingToTheCaller() {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, ALICE);
        ServiceController<LED_CallScreenService> service = startService(LED_CallScreenService.class);
        overlay(service).findViewById(R.id.messageButtonLayout).performClick();
        assertTrue((assertMessagingTo(ALICE).getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);   // from a service
    }

    @Test
    public void outgoingCallShowsSpeakerMicAndEnd() {
        // An outgoing call comes in through the new-outgoing-call broadcast with the dialled
        // number, not through a phone-state change.
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, ALICE));
        idle(0);
        View overlay = overlay(startService(LED_CallScreenService.class));
        assertEquals("Outgoing", text(overlay, R.id.callTypeLabelTextView));
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.toggleSpeakerMicLayout).getVisibility());
        // On an outgoing call there is nothing to accept, so accept is hidden and reject ends the
        // call.
        assertEquals(View.GONE, overlay.findViewById(R.id.acceptLayout).getVisibility());
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.rejectLayout).getVisibility());
    }

    @Test
    public void missedCallShowsTheEndAndStopsTheOverlay() {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, ALICE);
        ServiceController<LED_CallScreenService> service = startService(LED_CallScreenService.class);
        // IDLE straight after RINGING is a missed call.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, ALICE);
        assertEquals("Call ended", text(overlay(service), R.id.callTypeLabelTextView));
        // Accept is disabled once the call has ended, so a late tap does nothing.
        assertFalse(overlay(service).findViewById(R.id.acceptLayout).isEnabled());
        idle(2000);
        // The overlay stops itself within 2 s of a missed call.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    /**
     * Builds the in-call screen straight from an intent with the caller in the "phoneNumber" and
     * "name" extras, skipping the service. The theme and in-call audio mode are set first because
     * the screen is expected to read them.
     */
    private CallScreenActivity inCallScreen(int theme) {
        new AppPreferences(app).put("selected_theme_id", theme);
        audio().setMode(AudioManager.MODE_IN_CALL);
        Intent intent = new Intent(app, CallScreenActivity.class).putExtra("phoneNumber", ALICE).putExtra("name", "Alice");
        return Robolectric.buildActivity(CallScreenActivity.class, intent).setup().get();
    }

    @Test
    public void everyThemeInflatesWithItsBackgroundAndZeroFallsBackToTheFirst() {
        for (int theme = 1; theme <= 16; theme++) {
            CallScreenActivity screen = inCallScreen(theme);
            Drawable background = ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0).getBackground();
            // Themes 1 to 14 have "ss" pictures; 15 and 16 have plain colour backgrounds, so only
            // their type is checked.
            if (theme <= 14) {
                assertEquals(themeColor(theme), colorOf(background));
            } else {
                assertTrue(background instanceof ColorDrawable);
            }
            assertEquals("Alice", text(screen.getWindow().getDecorView(), R.id.nameTextView));
        }
        // Theme id 0, the "none stored" value, gives theme 1's background.
        CallScreenActivity fallback = inCallScreen(0);
        assertEquals(themeColor(1), colorOf(((ViewGroup) fallback.findViewById(android.R.id.content)).getChildAt(0).getBackground()));
    }

    @Test
    public void rejectButtonIsCentredForThemes3_6_8AndFullWidthElsewhere() {
        for (int theme : new int[]{3, 6, 8}) {
            // In themes 3, 6 and 8 the reject layout wraps its content and is centred.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) inCallScreen(theme).findViewById(R.id.rejectLayout).getLayoutParams();
            assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, params.width);
            assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.CENTER_HORIZONTAL]);
        }
        for (int theme : new int[]{1, 10, 16}) {
            CallScreenActivity screen = inCallScreen(theme);
            assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, screen.findViewById(R.id.rejectLayout).getLayoutParams().width);
        }
        // Theme 1 labels the button "End call" and theme 16 "Reject".
        assertEquals("End call", text(inCallScreen(1).getWindow().getDecorView(), R.id.rejectTextView));
        assertEquals("Reject", text(inCallScreen(16).getWindow().getDecorView(), R.id.rejectTextView));
    }
}
