/*
 * When its broadcast arrives, this receiver reads the "data1" preferences and posts a notification
 * that opens MainActivity. The notification's title says whether the flash alert is enabled. If
 * the alert is on, it also starts CallEvent and SMSEvent, each only when its own switch is on.
 * Every lookup defaults to true, so an empty preference file counts as everything enabled.
 * TorchService is started on every path.
 */
package com.calvatia.ringing.flashlight;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.calvatia.ringing.flashlight.service.TorchService;

public class AutoStart extends BroadcastReceiver {
	
	Context context;
	/**
	 * This field is static and is reassigned on every receive, so it always holds the preferences
	 * of the latest broadcast.
	 */
	private static SharedPreferences pre;
	
	@Override
	@SuppressWarnings("deprecation")
	public void onReceive(Context context, Intent intent) {
		NotificationManager mNotifyMgr;
	    int NOTIFICATION_ID = 100;
		// MODE_MULTI_PROCESS is only requested from Honeycomb on; older releases open the same
		// file with MODE_PRIVATE.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
		{
			pre = context.getSharedPreferences("data1",Context.MODE_MULTI_PROCESS);
		}
		else
		{
			pre = context.getSharedPreferences("data1",Context.MODE_PRIVATE);
		}
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_flash_on_white_24dp)
		        .setContentText("Touch for other options.");
		// Creates an explicit intent for an Activity in your app
		Intent resultIntent = new Intent(context, MainActivity.class);
		// The back stack is built from MainActivity's declared parents, so pressing Back after
		// tapping the notification walks up through them.
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addParentStack(MainActivity.class);
		stackBuilder.addNextIntent(resultIntent);
		// Request code 0 with FLAG_UPDATE_CURRENT means each broadcast reuses and updates one
		// PendingIntent rather than adding another.
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);
		mBuilder.setOngoing(false);
		mBuilder.setAutoCancel(true);
		// The nested checks mean a call or SMS switch has no effect while "flash_alert" is false.
		if (pre.getBoolean("flash_alert", true) == true)
		{
			if (pre.getBoolean("call", true) == true)
			{
				context.startService(new Intent(context, CallEvent.class));
			}
			if (pre.getBoolean("sms", true) == true)
			{
				context.startService(new Intent(context, SMSEvent.class));
			}
			mBuilder.setContentTitle(context.getResources().getString(R.string.app_name)+" is Enabled");
		}
		else {
			mBuilder.setContentTitle(context.getResources().getString(R.string.app_name)+" is Disabled");
		}

		// Gets an instance of the NotificationManager service
		mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Builds the notification and issues it.
		mNotifyMgr.notify(NOTIFICATION_ID, mBuilder.build());
		context.startService(new Intent(context, TorchService.class));
	}
}
