/*
 * Checks the launch path and how MainActivity swaps the fragments in R.id.container. A launch
 * shows LEDFlash and starts TorchService. The settings button finishes the activity and starts a
 * new one showing SettingActivity, whose back starts yet another one showing LEDFlash. The first
 * back on the main screen shows RateFragment, and a second back leaves.
 */
package com.calvatia.ringing.flashlight;

import android.app.Activity;
import android.content.Intent;

import com.calvatia.ringing.flashlight.service.TorchService;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the start and the screens MainActivity hosts. */
public class StartTest extends AppTest {

    @Test
    public void launcherOpensMainScreenAndStartsTorchService() {
        Activity main = launch().get();
        assertTrue(shown(main) instanceof LEDFlash);
        // The next started service is the oldest one queued, so TorchService must be the first
        // start.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(TorchService.class.getName(), service.getComponent().getClassName());
        assertEquals(Constants.ACTION_START_SERVICE, service.getAction());
    }

    @Test
    public void settingsButtonOpensSettingsAndBackReturnsToMainScreen() {
        Activity main = launch().get();
        click(main.getWindow().getDecorView(), R.id.bttn_settings);
        // The settings button finishes this activity and starts a new MainActivity, not a fragment
        // change in place.
        assertTrue(main.isFinishing());
        Intent toSettings = shadowOf(app).getNextStartedActivity();
        Activity settings = Robolectric.buildActivity(MainActivity.class, toSettings).setup().get();
        assertTrue(shown(settings) instanceof SettingActivity);

        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        Intent back = shadowOf(app).getNextStartedActivity();
        Activity again = Robolectric.buildActivity(MainActivity.class, back).setup().get();
        assertTrue(shown(again) instanceof LEDFlash);
        // The sttngs_back extra marks that this start is the return from settings.
        assertTrue(back.getBooleanExtra("sttngs_back", false));
    }

    @Test
    public void backOnMainScreenShowsRatePageAndBackThereLeaves() {
        Activity main = launch().get();
        main.onBackPressed();
        idle(0);
        // The first back swaps in the rate page and keeps the activity alive.
        assertTrue(shown(main) instanceof RateFragment);
        assertTrue(!main.isFinishing());
        main.onBackPressed();
        // leaving: a task root moves to the back from Android 12 on, else it finishes
        assertTrue(main.isFinishing() || shadowOf(main).isTaskMovedToBack());
    }
}
