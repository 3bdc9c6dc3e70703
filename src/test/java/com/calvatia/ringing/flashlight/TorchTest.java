/*
 * Tests the torch through LEDFlash. The flash state is read from the camera parameters the shadow
 * keeps, and lit means flash mode torch. startApp launches the app and then runs the TorchService
 * start it queued, keeping the controller in service for later lifecycle calls. Modes are picked
 * by scrolling the SnappingRecyclerView until a label settles in its centre. Blink patterns are
 * checked by sampling the flash at steps of main looper time. Most tests store auto_on false
 * first, so the flash stays dark until the switch is clicked.
 */
package com.calvatia.ringing.flashlight;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.calvatia.ringing.flashlight.service.TorchService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import static android.hardware.Camera.Parameters.FLASH_MODE_TORCH;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2-5: torch on/off, light modes, auto-off, auto-on and persistence, through LEDFlash. */
@SuppressWarnings("deprecation")
public class TorchTest extends AppTest {

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** The TorchService the app asked for, running. */
    private ServiceController<TorchService> service;

    /** The app started from the launcher, with the TorchService it asked for started. */
    private ActivityController<MainActivity> startApp() {
        ActivityController<MainActivity> main = launch();
        // Robolectric does not run a requested service by itself, so it is created from the queued
        // intent here.
        service = startService(TorchService.class);
        return main;
    }

    private static void flip(Activity main) {
        click(main.getWindow().getDecorView(), R.id.switcher);
    }

    private static boolean lit() {
        // flashMode() is null before any camera opened; equals then gives false.
        return FLASH_MODE_TORCH.equals(flashMode());
    }

    private static String text(Activity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Flings the picker so that an item with this label settles in its centre. */
    private static void choose(Activity main, String label) {
        // Each try looks only at the items laid out now. If the label is missing, it scrolls half
        // a width and tries again, 20 times at most.
        SnappingRecyclerView picker = (SnappingRecyclerView) main.findViewById(android.R.id.list);
        for (int tries = 0; tries < 20; tries++) {
            for (int i = 0; i < picker.getChildCount(); i++) {
                View item = picker.getChildAt(i);
                if (label.equals(((TextView) item.findViewById(R.id.item_tview)).getText().toString())) {
                    // Moves the item's centre to the picker's centre. An item at 400..520 in a 720
                    // px picker scrolls by 460 - 360 = 100.
                    picker.smoothScrollBy((item.getLeft() + item.getRight()) / 2 - picker.getWidth() / 2, 0);
                    // the choice is made the moment the scroll settles
                    for (int wait = 0; wait < 500 && picker.getScrollState() != SnappingRecyclerView.SCROLL_STATE_IDLE; wait++) {
                        idle(5);
                    }
                    return;
                }
            }
            picker.scrollBy(picker.getWidth() / 2, 0);
        }
        throw new AssertionError("no item " + label);
    }

    /** The label in the picker's centre. */
    private static String centred(Activity main) {
        SnappingRecyclerView picker = (SnappingRecyclerView) main.findViewById(android.R.id.list);
        // The child under the picker's centre point is the one the snapping settles on.
        View item = picker.findChildViewUnder(picker.getWidth() / 2f, picker.getHeight() / 2f);
        return ((TextView) item.findViewById(R.id.item_tview)).getText().toString();
    }

    /** The flash sampled every stepMs for count steps, 1 for lit. */
    private static String sample(int count, long stepMs) {
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < count; i++) {
            // Each step reads the flash before moving the clock, so the first character is the
            // state now.
            seen.append(lit() ? '1' : '0');
            idle(stepMs);
        }
        return seen.toString();
    }

    /** The time between the first two changes of the flash, sampled every 5 ms. */
    private static int halfPeriod() {
        // 400 samples × 5 ms cover 2 s. Changes at samples 20 and 120 give (120 - 20) × 5 = 500
        // ms; fewer than two changes give -1.
        String samples = sample(400, 5);
        int first = -1;
        for (int i = 1; i < samples.length(); i++) {
            if (samples.charAt(i) != samples.charAt(i - 1)) {
                if (first >= 0) return (i - first) * 5;
                first = i;
            }
        }
        return -1;
    }

    @Test
    public void switchLightsAndDarkensTheFlash() {
        prefs().edit().putBoolean("auto_on", false).commit();
        Activity main = startApp().get();
        assertFalse(lit());

        flip(main);
        assertTrue(lit());
        // The screen is kept on only while the flash is lit.
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // A plain, non-sticky broadcast with level 45 of scale 100 must show as 45%.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100));
        idle(0);
        assertEquals("45%", text(main, R.id.bat_lvl_tv));
        assertEquals(View.VISIBLE, main.findViewById(R.id.bat_lvl_lay).getVisibility());

        flip(main);
        assertFalse(lit());
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void modePickerSelectsSosStrobesAndSteadyAndTheChoiceOutlivesARestart() {
        // no countdown: its ticks lay the screen out, and each layout moves the clock on a frame
        prefs().edit().putBoolean("auto_on", false).putInt("off_tout", 61).commit();
        ActivityController<MainActivity> first = startApp();
        Activity main = first.get();
        flip(main);

        choose(main, "SOS");
        // one sample in the middle of each 200 ms Morse unit: S, gap, O, gap, S, word gap, S again
        idle(100);
        // Lengths 8 + 14 + 12 + 5 = 39 samples: a dot is one lit unit, a dash three, with three
        // dark units after a letter and seven after the word.
        assertEquals("10101000" + "11101110111000" + "101010000000" + "10101", sample(39, 200));

        choose(main, "1");
        // Mode 1 holds each state for 500 ms.
        assertEquals(500, halfPeriod());
        choose(main, "9");
        assertEquals(55, halfPeriod());   // 500 / 9 ms

        choose(main, "0");
        // Mode 0 stays lit, with no change in 2 s.
        assertEquals("1111111111", sample(10, 200));

        choose(main, "9");
        first.pause().stop().destroy();
        prefs().edit().putBoolean("auto_on", true).commit();
        launch();
        Intent start = lastStart(TorchService.class);
        assertTrue(start.getBooleanExtra("auto_on", false));
        // The item labelled 9 is sent to the service as mode 10.
        assertEquals(10, start.getIntExtra("mode", -1));
    }

    @Test
    public void pickerCentresTheSavedModeAfterAStartOnEachDensity() {
        prefs().edit().putBoolean("auto_on", false).commit();
        for (String density : new String[]{"mdpi", "xhdpi"}) {
            // The density changes the picker's pixel sizes, and the saved position must still
            // centre the same label.
            RuntimeEnvironment.setQualifiers(density);
            // The saved position is removed, so the first launch centres 0.
            prefs().edit().remove("svd_pos").commit();   // a fresh install
            ActivityController<MainActivity> first = launch();
            assertEquals("0", centred(first.get()));
            choose(first.get(), "7");
            first.pause().stop().destroy();
            assertEquals("7", centred(launch().get()));
        }
    }

    @Test
    public void autoOffCountsDownAndTheAlarmDarkensTheFlash() {
        prefs().edit().putBoolean("auto_on", false).putInt("off_tout", 1).commit();
        Activity main = startApp().get();
        flip(main);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        // 60000 ms, one minute from now for off_tout 1, within a second of setup.
        assertTrue(Math.abs(System.currentTimeMillis() + 60000 - alarm.getTriggerAtMs()) < 1000);
        idle(1000);
        assertTrue(text(main, R.id.off_timer_tv).matches("00:5[89]"));   // a second or so gone

        alarms.fireAlarm(alarm);
        idle(0);
        // The fired alarm both darkens the flash and unchecks the switch.
        assertFalse(lit());
        assertFalse(((CompoundButton) main.findViewById(R.id.switcher)).isChecked());
    }

    @Test
    public void infiniteTimerSetsNoAlarm() {
        // off_tout 61 is the infinite setting that the settings dialog stores.
        prefs().edit().putBoolean("auto_on", false).putInt("off_tout", 61).commit();
        Activity main = startApp().get();
        flip(main);
        assertTrue(lit());
        assertEquals("\u221e", text(main, R.id.off_timer_tv));
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
    }

    @Test
    public void autoOnLightsAtStartInTheSavedModeOnlyWhenSet() {
        prefs().edit().putInt("svd_pos", 2816).commit();   // SOS
        Activity main = startApp().get();
        assertTrue(((CompoundButton) main.findViewById(R.id.switcher)).isChecked());
        idle(100);
        // The first three units of S: lit, dark, lit.
        assertEquals("101", sample(3, 200));
        service.destroy();

        prefs().edit().putBoolean("auto_on", false).commit();
        // The second start replaces the service field with a new controller.
        startApp();
        assertFalse(lit());
    }

    @Test
    public void persistenceKeepsTheLitTorchInTheForeground() {
        prefs().edit().putBoolean("auto_on", false).commit();
        ActivityController<MainActivity> main = startApp();
        flip(main.get());
        // With persistence left at its default, a lit torch puts the service in the foreground.
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        main.pause().stop();
        // Stopping the activity while lit must not stop the service.
        assertNull(shadowOf(app).getNextStoppedService());
        assertTrue(lit());
        assertFalse(shadowOf(service.get()).isForegroundStopped());

        main.restart().resume();
        prefs().edit().putBoolean("persistence", false).commit();
        // Storing persistence false while lit takes the service out of the foreground at once.
        assertTrue(shadowOf(service.get()).isForegroundStopped());

        main.pause().stop();
        // Without persistence, stopping the activity now stops TorchService.
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(TorchService.class.getName(), stopped.getComponent().getClassName());
        service.destroy();
        // Destroying the service darkens the flash.
        assertFalse(lit());
    }

    @Test
    public void unfinishedCountdownResumesFromLastOn() {
        // 60000 - 29500 = 30500 ms remain, so the timer shows 00:30 or a little less.
        long lastOn = System.currentTimeMillis() - 29500;   // half a minute left of one
        prefs().edit().putBoolean("auto_on", false).putInt("off_tout", 1).putLong("last_on", lastOn).commit();
        Activity main = startApp().get();
        assertTrue(lit());   // the unfinished countdown lights the flash again
        flip(main);
        flip(main);
        assertTrue(text(main, R.id.off_timer_tv).matches("00:(2[0-9]|30)"));   // not a fresh minute
        // last_on is unchanged, so switching off and on again did not start a fresh countdown.
        assertEquals(lastOn, prefs().getLong("last_on", 0));
    }
}
