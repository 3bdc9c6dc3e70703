/*
 * Takes toggle and persistence events from the shared bus, and also accepts start intents. Both
 * paths go through light or dark, which cancel any pending blink before changing the flash. Each
 * change ends in updateForeground, so the foreground state follows lit and persistence. Blinking
 * runs on a Handler that reposts the blink Runnable, with step indexing either SOS or an on/off
 * pair. The torch is created and opened in onCreate, and released in onDestroy after the flash is
 * turned off.
 */
package com.calvatia.ringing.flashlight.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.calvatia.ringing.flashlight.MainActivity;
import com.calvatia.ringing.flashlight.R;
import com.calvatia.ringing.flashlight.bus.BusProvider;
import com.calvatia.ringing.flashlight.bus.PersistenceChangeEvent;
import com.calvatia.ringing.flashlight.bus.ToggleRequestEvent2;
import com.calvatia.ringing.flashlight.core.CameraTorch;
import com.calvatia.ringing.flashlight.core.Torch;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

/**
 * Holds the torch and lights it in the requested mode: 0 SOS in Morse, 1 steady, 2..10 strobe
 * with a half-period of 500 / (mode - 1) ms. While lit with persistence on it runs in the
 * foreground with an ongoing notification, so the light outlives the screen.
 */
public class TorchService extends Service {

    private static final int NOTIFICATION_ID = 7;
    private static final String CHANNEL_ID = "torch";
    /**
     * SOS (... --- ...) in Morse units of SOS_UNIT_MS, alternating on and off, ending with the
     * gap between words before it repeats.
     */
    static final int[] SOS = {1, 1, 1, 1, 1, 3, 3, 1, 3, 1, 3, 3, 1, 1, 1, 1, 1, 7};
    /**
     * One SOS cycle is 34 units, or 6800 ms. The odd indices are the off gaps, and the last one
     * lasts 7 units (1400 ms) before the pattern repeats.
     */
    static final int SOS_UNIT_MS = 200;

    private final Bus bus = BusProvider.getBus();
    private final Handler handler = new Handler();
    private Torch torch;
    private boolean lit;
    private boolean persistence;
    private int mode;
    /**
     * Holds the next index into SOS, or 0 (on) and 1 (off) while strobing; even steps light the
     * torch.
     */
    private int step;

    private final Runnable blink = new Runnable() {
        @Override
        public void run() {
            torch.toggle(step % 2 == 0);
            // Mode 3 gives 250 ms halves, and mode 10 gives 500 / 9 = 55 ms. Mode 1 never gets
            // here, because light turns on a steady light without running blink.
            long delay = mode == 0 ? SOS[step] * SOS_UNIT_MS : 500 / (mode - 1);
            // Wrapping at 18 for SOS and at 2 for strobe keeps step a valid SOS index and restarts
            // the pattern.
            step = (step + 1) % (mode == 0 ? SOS.length : 2);
            handler.postDelayed(this, delay);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        torch = new CameraTorch();
        torch.init();
        bus.register(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // A start without this extra keeps the current setting.
            persistence = intent.getBooleanExtra("persistence", persistence);
            if (intent.getBooleanExtra("auto_on", false)) {
                // Without a "mode" extra, an auto start lights a steady torch.
                light(intent.getIntExtra("mode", 1));
            }
        }
        updateForeground();
        // The system does not recreate the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    @Subscribe
    public void onToggleRequest(ToggleRequestEvent2 event) {
        // Persistence is set before light or dark, so the foreground update they end with uses the
        // new value.
        persistence = event.persistence;
        if (event.on) {
            light(event.mode);
        } else {
            dark();
        }
    }

    @Subscribe
    public void onPersistenceChange(PersistenceChangeEvent event) {
        persistence = event.persistence;
        updateForeground();
    }

    private void light(int newMode) {
        // Cancelling first keeps two blink chains from running at once when a lit torch switches
        // mode.
        handler.removeCallbacks(blink);
        mode = newMode;
        lit = true;
        if (mode == 0 || mode >= 2) {
            // Each start of a pattern begins from its first on step.
            step = 0;
            blink.run();
        } else {
            torch.toggle(true);
        }
        updateForeground();
    }

    private void dark() {
        handler.removeCallbacks(blink);
        lit = false;
        torch.toggle(false);
        updateForeground();
    }

    private void updateForeground() {
        if (lit && persistence) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            stopForeground(true);
        }
    }

    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_flash_on_white_24dp)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.torch_on))
                .setContentIntent(open)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onDestroy() {
        // Turning the flash off and cancelling the blink before tearDown keeps a pending blink
        // from toggling a released camera. Unregistering stops further events.
        dark();
        torch.tearDown();
        bus.unregister(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * True when the running service of that class is in the foreground.
     */
    @SuppressWarnings("deprecation")
    public static boolean isServiceRunningInForeground(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return service.foreground;
            }
        }
        return false;
    }
}
