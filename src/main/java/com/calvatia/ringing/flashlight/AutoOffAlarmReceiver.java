/*
 * When its broadcast arrives, this receiver posts a flash-off request on the shared Otto bus. It
 * then sends the app's update and close-screen broadcasts, in that order.
 */
package com.calvatia.ringing.flashlight;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.calvatia.ringing.flashlight.bus.BusProvider;
import com.calvatia.ringing.flashlight.bus.ToggleRequestEvent2;
import com.squareup.otto.Bus;

public class AutoOffAlarmReceiver extends WakefulBroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {

        // request the flash to be switched off
        Bus bus = BusProvider.getBus();
        // The receiver is registered only around the post, so the bus keeps no reference to it
        // once this method returns.
        bus.register(this);
        bus.post(new ToggleRequestEvent2(false, false, 1));
        bus.unregister(this);
        context.sendBroadcast(new Intent("app.real.flashlight.updatebroadcast"));
        context.sendBroadcast(new Intent("app.real.flashlight.closescreen"));
    }

}
