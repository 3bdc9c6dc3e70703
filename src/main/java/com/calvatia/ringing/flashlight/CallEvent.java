package com.calvatia.ringing.flashlight;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.calvatia.ringing.flashlight.util.Logcat;

/**
 * This receiver flashes the camera light while the phone rings, within user settings. A
 * phone-state broadcast records the battery level and installs a PhoneStateListener. On ringing,
 * the listener picks the setting for the current ringer mode. If the master switch, the call
 * switch and the battery threshold all allow it, it starts StopFlashService and runs the shared
 * FlashManager on a new thread. Idle stops any flash, off-hook stops a running one, and both stop
 * the service. A volume-change broadcast stops the flash unless it began in normal ringer mode.
 */
public class CallEvent extends BroadcastReceiver{

	
	private AudioManager am;
	/**
	 * This is static so that a later receiver instance can still reach the FlashManager a ringing
	 * call started.
	 */
	private static FlashManager nf;
	private Context mContext;
	public static final String TAG = "Broadcast_Headset";
	private SharePreferenceUtils sharePreferenceUtils;


	@Override
    public void onReceive(Context context, Intent intent) {
		
		sharePreferenceUtils = SharePreferenceUtils.getInstance(context);
		
		mContext = context;
		
        am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        String action = intent.getAction();
        if(action.equals(android.telephony.TelephonyManager.ACTION_PHONE_STATE_CHANGED)){
        
    		// The battery level is sampled when the phone-state broadcast arrives, and the
    		// listener compares it at ring time.
    		mBattery = getBatteryLevel(context);
    		Log.d("TEST", "PHONE batery: "+mBattery+" "+sharePreferenceUtils.getBattery());
              // Each phone-state broadcast replaces the listener of the one before. Its callbacks
              // read am and mBattery from this receiver instance, and the shared nf.
              TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
              if (phoneListener != null) telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
              phoneListener = new MyPhoneStateListener();
           
              // Listen for call state changes
              telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);  
        }
        else if(action.equals("android.media.VOLUME_CHANGED_ACTION")){
        	Log.d("TEST", "Volume Press STOP FLASH");
				nf = FlashManager.getInstance();
            	// Flashing started in normal ringer mode is left running when a volume key is
            	// pressed; only silent or vibrate flashing stops.
            	if(!nf.isNormalMode()) {
            		nf.stop();
            	}


        }
		
	}
	
	
	private int mBattery;
	/**
	 * This is static so the next broadcast can unregister the previous listener before installing
	 * its own.
	 */
	private static MyPhoneStateListener phoneListener;
	private class MyPhoneStateListener extends PhoneStateListener {
        public void onCallStateChanged(int state,String incomingNumber){
              switch(state){
                    case TelephonyManager.CALL_STATE_IDLE:
                    {
                    if(nf != null) 
                 	{
                    		nf.stop();
						stopScreenOffService();
                 	}
                    break;
            }
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                    {
                    if(nf != null&&nf.isRunning()) 
                 	{
                    	nf.stop();
						stopScreenOffService();
                 	}
                    break;
                    }
                    case TelephonyManager.CALL_STATE_RINGING:
                    {
					boolean isNormalMode = false;
                    boolean canFlash = false;
                    // Any other ringer value leaves canFlash false, so no flash starts.
                    switch (am.getRingerMode()) {
                    case AudioManager.RINGER_MODE_SILENT:
                    	canFlash = sharePreferenceUtils.isSilentMode();
                    	Logcat.v("Phone slient mode");
                    	break;
                    case AudioManager.RINGER_MODE_VIBRATE:
                    	canFlash = sharePreferenceUtils.isVibrateMode();
                    	Logcat.v("Phone vibrate mode");
                    	break;
                    case AudioManager.RINGER_MODE_NORMAL:
					{
						canFlash = sharePreferenceUtils.isNormalMode();
						isNormalMode = true;
						Logcat.v("Phone normal mode");
						break;
					}
                    }
                    Logcat.v("isOnOff: "+sharePreferenceUtils.isFlashOnOff()+" isCall "+sharePreferenceUtils.isCall()+" battery "+(mBattery > sharePreferenceUtils.getBattery()));
                    if(sharePreferenceUtils.isFlashOnOff())
					{
                        // The battery must be strictly above the threshold. For example, a level
                        // of 20 against a setting of 20 does not flash.
                        if (sharePreferenceUtils.isCall() && canFlash && mBattery > sharePreferenceUtils.getBattery()) {
                            startScreenOffService();

							// A repeat of 0 makes the loop run until stop is called, which happens
							// on idle, off-hook or a volume press.
							nf = FlashManager.getInstance(sharePreferenceUtils.getOnLength(), sharePreferenceUtils.getOffLength(), 0, isNormalMode);
                            // A new thread is started on each ring; FlashManager's claimLoop lets
                            // only one of them run the loop at a time.
                            new Thread(nf).start();
                        }
					}
					break;
                    }
              }
        }
  }

	private void startScreenOffService()
	{
		if(mContext != null) {
			mContext.startService(new Intent(mContext,StopFlashService.class));
		}
	}

	private void stopScreenOffService()
	{
		if(mContext != null) {
			mContext.stopService(new Intent(mContext,StopFlashService.class));
		}
	}

	public int getBatteryLevel(Context ctx)
	{
		// Passing a null receiver returns the sticky battery intent without registering anything.
		Intent intent = ctx.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		Log.d("TEST", "Get battery " + level + " / " + scale);
		// If either extra is missing, the level is reported as 50.
		if(level == -1 || scale == -1) {
			return 50;
		}

		// The level is a percentage of the scale. For example, 3 of 5 gives 60, and 45 of 100
		// gives 45.
		return (int)(((float)level / (float)scale) * 100.0f);
	}
}
