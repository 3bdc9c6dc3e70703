/*
 * Exercises the alert receivers by sending the broadcasts Android would send: phone state, volume
 * change, screen off, SMS, boot and battery. It then checks FlashManager's static instance, the
 * camera's flash mode, the services started or stopped, and the posted notifications. Alert
 * settings are written through SharePreferenceUtils before the broadcast that reads them. Because
 * the blinking runs on its own thread, checks on it go through awaitUntil instead of being read
 * once after idle(0).
 */
package com.calvatia.ringing.flashlight;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import com.calvatia.ringing.flashlight.service.TorchService;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.lang.reflect.Field;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 8-10: the incoming-call and SMS flash alerts and the start at boot. */
public class AlertsTest extends AppTest {

    private SharePreferenceUtils alerts() {
        return SharePreferenceUtils.getInstance(app);
    }

    private AudioManager audio() {
        return (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    /** The phone's call state changes and Android broadcasts it. */
    private void phoneState(int callState, String state) {
        // The shadow call state is set together with the broadcast, so code that asks
        // TelephonyManager and code that reads the extras see the same state.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(callState, "5550100");
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5550100"));
        idle(0);
    }

    /**
     * The wait condition is also met when no FlashManager instance exists, so tests that expect no
     * blinking get past ring at once.
     */
    private void ring() throws InterruptedException {
        phoneState(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING);
        // the blinking runs on its own thread
        awaitUntil(() -> FlashManager.instance == null || FlashManager.instance.isRunning());
    }

    private static boolean blinking() {
        return FlashManager.instance != null && FlashManager.instance.isRunning();
    }

    /** Waits for the blinking thread to end; true if it did. */
    private static boolean ends() throws InterruptedException {
        return awaitUntil(() -> !blinking());
    }

    /** Waits for the blinking thread to leave the flash off; true if it did. */
    private static boolean dark() throws InterruptedException {
        return awaitUntil(() -> Camera.Parameters.FLASH_MODE_OFF.equals(flashMode()));
    }

    /** The call-state listeners the app has registered with the phone. */
    private int phoneListeners() throws ReflectiveOperationException {
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        // Reads the shadow's private phoneStateRegistrations map; its size is the listener count
        // compared below.
        Field registrations = ShadowTelephonyManager.class.getDeclaredField("phoneStateRegistrations");
        registrations.setAccessible(true);
        return ((Map<?, ?>) registrations.get(phone)).size();
    }

    @Test
    public void ringingCallBlinksUntilAnswered() throws Exception {
        ring();
        assertTrue(blinking());
        // The flash must actually reach torch mode, not just have a running thread.
        assertTrue(awaitUntil(() -> Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode())));
        lastStart(StopFlashService.class);

        phoneState(TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertTrue(ends());
        assertTrue(dark());
        // Answering must both end the thread and stop StopFlashService.
        assertEquals(StopFlashService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void ringingCallEndingIdleStopsTheBlinking() throws Exception {
        ring();
        phoneState(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE);
        assertTrue(ends());
        assertEquals(1, phoneListeners());   // each broadcast's listener replaces the one before
    }

    @Test
    public void noBlinkWhenCallAlertIsOffOrBatteryAtThresholdOrRingerModeNotEnabled() throws Exception {
        // The conditions are tried one at a time, and the settings carry over. The final blink
        // happens with normal mode still off, so it comes from the vibrate ringer and the vibrate
        // setting alone.
        alerts().setCall(false);
        ring();
        assertNull(FlashManager.instance);

        alerts().setCall(true);
        alerts().setBattery(80);   // the battery is at 80: equal does not flash
        ring();
        assertNull(FlashManager.instance);

        alerts().setBattery(79);
        alerts().setNormalMode(false);
        ring();
        assertNull(FlashManager.instance);

        audio().setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        alerts().setVibrateMode(false);
        ring();
        assertNull(FlashManager.instance);

        alerts().setVibrateMode(true);
        ring();
        assertTrue(blinking());
        // The test stops the blink itself, since no call-state change follows.
        FlashManager.instance.stop();
        assertTrue(ends());
    }

    @Test
    public void volumeKeyStopsTheBlinkingOnlyInSilentOrVibrate() throws Exception {
        ring();   // ringer normal
        // With the ringer normal, the volume key leaves the blinking running; in silent mode the
        // same broadcast ends it.
        app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        idle(0);
        assertTrue(blinking());
        FlashManager.instance.stop();
        assertTrue(ends());

        audio().setRingerMode(AudioManager.RINGER_MODE_SILENT);
        ring();
        assertTrue(blinking());
        app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        idle(0);
        assertTrue(ends());
    }

    @Test
    public void screenGoingOffStopsTheBlinking() throws Exception {
        ring();
        // StopFlashService is started by hand here, so the screen-off receiver it registers in
        // onCreate is in place before the broadcast; destroy unregisters it.
        ServiceController<StopFlashService> stopper = startService(StopFlashService.class);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(0);
        assertTrue(ends());
        stopper.destroy();
    }

    @Test
    public void smsBlinksTheStoredNumberOfTimesUnlessSwitchedOff() throws Exception {
        alerts().setSMS(false);
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
        idle(0);
        // Gives the SMS handling time to create, or not create, the FlashManager instance before
        // it is checked.
        Thread.sleep(200);
        assertNull(FlashManager.instance);

        alerts().setSMS(true);
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
        idle(0);
        Thread.sleep(200);
        assertNotNull(FlashManager.instance);
        // 3 is the repeat count the instance carries; the thread then ends on its own and must
        // leave the flash off.
        assertEquals(3, FlashManager.instance.getRepeat());
        assertTrue(ends());   // three blinks, then it stops by itself
        assertTrue(dark());
    }

    private Notification boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(0);
        // The alert-state notification is looked up under id 100.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(100);
    }

    @Test
    public void bootNotifiesTheAlertStateAndStartsTorchService() throws Exception {
        Notification enabled = boot();
        assertEquals("Flashlight is Enabled", shadowOf(enabled).getContentTitle().toString());
        lastStart(TorchService.class);
        Intent tap = shadowOf(enabled.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        // Turning the alert off and booting again posts id 100 with the disabled title.
        alerts().setFlashOnOff(false);
        assertEquals("Flashlight is Disabled", shadowOf(boot()).getContentTitle().toString());
    }

    @Test
    public void batteryPercentTruncatesAndMissingExtrasGiveFifty() {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(android.os.BatteryManager.EXTRA_LEVEL, 3).putExtra(android.os.BatteryManager.EXTRA_SCALE, 4));
        // Level 3 of scale 4 gives 75. A battery broadcast with neither extra makes both CallEvent
        // and SMSEvent report 50.
        assertEquals(75, new CallEvent().getBatteryLevel(app));
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        assertEquals(50, new CallEvent().getBatteryLevel(app));
        assertEquals(50, new SMSEvent().getBatteryLevel(app));
    }
}
