/*
 * Flashes the camera light when an SMS arrives. It does so only if the flash feature and the SMS
 * option are on, the current ringer mode is enabled in settings, and the battery is above the
 * saved threshold. The blink pattern of on length, off length and count is read from
 * SharePreferenceUtils and handed to FlashManager, which runs on a new thread.
 */
package com.calvatia.ringing.flashlight;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.util.Log;

public class SMSEvent extends BroadcastReceiver {

    public static final String TAG = "Broadcast_Headset";
    private int mBattery;
    private SharePreferenceUtils sharePreferenceUtils;
    private FlashManager flashManager;

    @Override
    public void onReceive(Context context, Intent intent) {


        sharePreferenceUtils=SharePreferenceUtils.getInstance(context);
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Intents with any other action are ignored.
        if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
            if(sharePreferenceUtils.isFlashOnOff() && sharePreferenceUtils.isSMS()){
                mBattery=getBatteryLevel(context);

                Log.d("TEST", "SMS "+am.getRingerMode()+" "+sharePreferenceUtils.isVibrateMode()+"batery: "+mBattery+" "+sharePreferenceUtils.getBattery());
                boolean canFlash;
                // Each ringer mode is matched with its own setting; any other mode never flashes.
                switch (am.getRingerMode()){
                    case AudioManager.RINGER_MODE_SILENT:
                        if(sharePreferenceUtils.isSilentMode()){
                            Log.d("TEST", "Silent");
                            canFlash=true;
                        }else canFlash=false;
                        break;


                    case AudioManager.RINGER_MODE_VIBRATE:
                        if(sharePreferenceUtils.isVibrateMode()){
                            Log.d("TEST", "Vibrate");
                            canFlash=true;
                        }else canFlash=false;
                        break;

                    case AudioManager.RINGER_MODE_NORMAL:
                        if(sharePreferenceUtils.isNormalMode()){
                            Log.d("TEST", "Normal");
                            canFlash=true;
                        }else canFlash=false;
                        break;

                    default:
                        canFlash=false;
                        break;
                }
                // The battery must be strictly above the threshold: with a threshold of 20, a
                // level of 20 does not flash.
                if(canFlash && mBattery>sharePreferenceUtils.getBattery()){
                    Log.d("TEST","Start Flash SMS");
                    flashManager = FlashManager.getInstance(sharePreferenceUtils.getOnLength(), sharePreferenceUtils.getOffLength(),sharePreferenceUtils.getTimes(),false);
                    new Thread(flashManager).start();
                }


            }
        }

    }

    public int getBatteryLevel(Context context) {
        // Registering a null receiver for the sticky battery broadcast returns the last battery
        // intent without keeping a listener.
        Intent batteryIntent = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        Log.d("TEST","Get battery "+level+" / "+scale);

        if(level == -1 || scale == -1) {
            // When either extra is missing, 50 percent is used in their place.
            return 50;
        }

        // Converts to a percentage: a level of 3 on a scale of 4 gives 75.
        return (int)(((float)level / (float)scale) * 100.0f);
    }
}
