package com.calvatia.ringing.flashlight.callscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Drives the call screen from the phone state: ringing or an outgoing call starts the
 * LED_CallScreenService overlay; back to idle it broadcasts "missed_call_stop_service" after a
 * call that never went off-hook, else "finish_activity" and stops the service, so that the next
 * call gets a fresh overlay.
 */
public class CallStateReceiver extends BroadcastReceiver {

    /** A new receiver instance gets each broadcast, so the call's progress is kept here. */
    private static boolean wentOffHook;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            wentOffHook = false;
            startCallScreen(context, intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER), false);
            return;
        }
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            wentOffHook = false;
            startCallScreen(context, intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER), true);
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            wentOffHook = true;
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            context.sendBroadcast(new Intent(wentOffHook ? "finish_activity" : "missed_call_stop_service"));
            if (wentOffHook) {
                context.stopService(new Intent(context, LED_CallScreenService.class));
            }
            wentOffHook = false;
        }
    }

    private void startCallScreen(Context context, String phoneNumber, boolean incoming) {
        Intent overlay = new Intent(context, LED_CallScreenService.class);
        overlay.putExtra("phoneNumber", phoneNumber);
        overlay.putExtra("is_incoming", incoming);
        context.startService(overlay);
    }
}
