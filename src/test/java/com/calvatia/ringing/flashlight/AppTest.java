package com.calvatia.ringing.flashlight;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.BatteryManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.calvatia.ringing.flashlight.myapp.Glob;
import com.calvatia.ringing.flashlight.myapp.MoreActivity;
import com.calvatia.ringing.flashlight.myapp.ServiceActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would and clears the app's static state between tests (Robolectric
 * keeps one class loader for all of them).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Application app;

    @Before
    public void resetApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        Field utils = SharePreferenceUtils.class.getDeclaredField("instance");
        utils.setAccessible(true);
        utils.set(null, null);
        FlashManager.instance = null;
        RateFragment.dataAppLists.clear();
        ServiceActivity.dataAppLists.clear();
        ServiceActivity.dataAppListsinstall.clear();
        MoreActivity.dataAppLists.clear();
        MoreActivity.dataAppGrids.clear();
        MoreActivity.pkg_data.clear();
        MoreActivity.pkg_amount.clear();
        Glob.bg_theme = null;
        // a phone always has a sticky battery broadcast; readers of it fail without one
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /** Stops FlashManager's blinking threads, so that none runs on into the next test. */
    @After
    public void stopBlinking() throws InterruptedException {
        for (int i = 0; i < 250 && blinkingThreadAlive(); i++) {
            if (FlashManager.instance != null) FlashManager.instance.stop();
            Thread.sleep(20);
        }
    }

    private static boolean blinkingThreadAlive() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(FlashManager.class.getName())) return true;
            }
        }
        return false;
    }

    /** The launcher intent from the manifest, resolved and started like Android does. */
    protected ActivityController<MainActivity> launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(launch, 0).activityInfo.name);
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    protected static Fragment shown(Activity activity) {
        return ((MainActivity) activity).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Starts the activity of that type the app asked for last, as Android would. */
    protected <T extends Activity> T startNext(Class<T> type) {
        Intent intent = null;
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) intent = next;
        }
        assertNotNull("no start of " + type, intent);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The last start of that service the app asked for. */
    protected Intent lastStart(Class<? extends Service> type) {
        Intent intent = null;
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (type.getName().equals(next.getComponent().getClassName())) intent = next;
        }
        assertNotNull("no start of " + type, intent);
        return intent;
    }

    /** Starts the service of that type the app asked for last, as Android would. */
    protected <T extends Service> ServiceController<T> startService(Class<T> type) {
        return Robolectric.buildService(type, lastStart(type)).create().startCommand(0, 1);
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets background work (an AsyncTask, a thread) go on, running what it hands the main thread. */
    protected static void awaitTask(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Like awaitTask, until the condition holds (10 s at most): true as soon as it does. */
    protected static boolean awaitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) return true;
            awaitTask(50);
        }
        return condition.getAsBoolean();
    }

    protected static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle(0);
    }

    /**
     * The flash mode of the back camera as Robolectric's camera shadow keeps it, read without
     * opening a camera (which would race the app's own opening); null before any was opened.
     */
    @SuppressWarnings({"deprecation", "unchecked"})
    protected static String flashMode() {
        try {
            Field field = ShadowCamera.class.getDeclaredField("cameraParameters");
            field.setAccessible(true);
            Camera.Parameters parameters = ((Map<Integer, Camera.Parameters>) field.get(null)).get(0);
            return parameters == null ? null : parameters.getFlashMode();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
