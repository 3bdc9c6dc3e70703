/*
 * Drives the screen light through Robolectric. The main screen's screen button asks for
 * ScreenActivity for a result, and each test builds that activity itself from the captured intent.
 * The tests check that touches show and hide the back button and the vertical brightness bar, and
 * that brightness reaches both the window and the system setting. They check that both ways back
 * keep TorchService from turning the torch on by itself, and that an alarm five minutes out closes
 * the screen through a receiver it registers and later removes. Without a camera flash, the app
 * opens the screen light itself, with a settings button.
 */
package com.calvatia.ringing.flashlight;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.calvatia.ringing.flashlight.service.TorchService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: the screen light. */
public class ScreenLightTest extends AppTest {

    /**
     * One touch at x=10 and the given y, with its down time and event time both set to now. The
     * event goes back to MotionEvent's pool after dispatch. idle(100) runs whatever the touch
     * posted, with the main looper clock moved 100 ms.
     */
    private static void touch(View view, int action, float y) {
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        idle(100);
    }


    @Test
    public void screenLightTogglesControlsSetsBrightnessAndReturnsWithoutAutoOn() throws Exception {
        ActivityController<MainActivity> main = launch();
        click(main.get().getWindow().getDecorView(), R.id.bttn_screen);
        // The screen button must use startActivityForResult; request keeps the intent and its
        // request code for receiveResult below.
        ShadowActivity.IntentForResult request = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(ScreenActivity.class.getName(), request.intent.getComponent().getClassName());
        // Pausing and stopping main here lets the later restart().resume() play the return from
        // the screen light.
        main.pause().stop();
        ActivityController<ScreenActivity> screenLight = Robolectric.buildActivity(ScreenActivity.class, request.intent).setup();
        ScreenActivity screen = screenLight.get();

        View layout = screen.findViewById(R.id.layout);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.vertical_seekbar);
        // A touch anywhere on the layout shows the controls.
        touch(layout, MotionEvent.ACTION_DOWN, 10);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.back_button).getVisibility());
        assertEquals(View.VISIBLE, bar.getVisibility());

        // dragging a quarter down from the top of the vertical bar gives three quarters brightness
        touch(bar, MotionEvent.ACTION_DOWN, bar.getHeight() / 4f);
        touch(bar, MotionEvent.ACTION_UP, bar.getHeight() / 4f);
        assertEquals(75, bar.getProgress());
        assertEquals(0.75f, screen.getWindow().getAttributes().screenBrightness, 0.001f);
        // The system setting uses 0 to 255: 0.75 × 255 = 191.25, stored as 191.
        assertEquals(191, Settings.System.getInt(screen.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        // A touch at the very bottom of the bar gives progress 0.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getHeight());
        assertEquals(0, bar.getProgress());

        // A second touch on the layout hides the controls again.
        touch(layout, MotionEvent.ACTION_DOWN, 10);
        assertEquals(View.GONE, bar.getVisibility());

        // back key: the main screen again, its auto-on skipped
        screen.onBackPressed();
        // The back key starts MainActivity with a plain start, not a result. Building it from that
        // intent runs its TorchService start.
        Intent backKey = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(MainActivity.class, backKey).setup();
        assertFalse(lastStart(TorchService.class).getBooleanExtra("auto_on", false));

        // back button: a result for the main screen, which then skips its auto-on
        touch(layout, MotionEvent.ACTION_DOWN, 10);
        // The touch above showed the controls again, after the earlier touch hid them.
        click(screen.getWindow().getDecorView(), R.id.back_button);
        assertTrue(screen.isFinishing());
        // Hands main the screen's result code and data as onActivityResult would.
        // restart().resume() then takes the path that starts TorchService again.
        shadowOf(main.get()).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        main.restart().resume();
        Intent start = lastStart(TorchService.class);
        assertEquals(Constants.ACTION_START_SERVICE, start.getAction());
        assertFalse(start.getBooleanExtra("auto_on", false));
    }

    /**
     * The screen light registers a receiver for this close action while it lives; the count shows
     * whether it is still there.
     */
    private int closeReceivers() {
        return shadowOf(app).getReceiversForIntent(new Intent("app.real.flashlight.closescreen")).size();
    }

    @Test
    public void screenLightClosesWhenItsAutoOffAlarmFires() {
        Activity main = launch().get();
        click(main.getWindow().getDecorView(), R.id.bttn_screen);
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<ScreenActivity> screenLight = Robolectric.buildActivity(ScreenActivity.class, request).setup();
        // A pause and resume before the count checks that resuming does not add a second receiver.
        ScreenActivity screen = screenLight.pause().resume().get();
        assertEquals(1, closeReceivers());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // 5 × 60000 = 300000 ms, five minutes from now, within a second for the time setup took.
        assertTrue(Math.abs(System.currentTimeMillis() + 5 * 60000 - alarm.getTriggerAtMs()) < 1000);
        // Firing sends the alarm's pending intent; idle(0) delivers the close broadcast to the
        // screen.
        alarms.fireAlarm(alarm);
        idle(0);
        assertTrue(screen.isFinishing());
        screenLight.destroy();
        assertEquals(0, closeReceivers());
    }

    @Test
    public void withoutFlashTheScreenLightOffersTheSettings() {
        // Overrides the flash feature that AppTest turned on, before the launch reads it.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        Activity main = launch().get();
        // Without a flash, the main screen finishes at once and asks for ScreenActivity, which
        // startNext builds.
        assertTrue(main.isFinishing());
        ScreenActivity screen = startNext(ScreenActivity.class);
        View settingsButton = screen.findViewById(R.id.bttn_sttngs_screen);
        assertEquals(View.VISIBLE, settingsButton.getVisibility());
        settingsButton.performClick();
        assertTrue(screen.isFinishing());
        Intent toSettings = shadowOf(app).getNextStartedActivity();
        assertTrue(shown(Robolectric.buildActivity(MainActivity.class, toSettings).setup().get()) instanceof SettingActivity);
    }
}
