/*
 * Keeps one shared wrapper around the "data1" preference file, with typed getters and setters for
 * flash, call, SMS and ringer-mode switches and for blink timing and battery values. All instances
 * share one editor, and each setter commits synchronously. Unset boolean keys read as true, on and
 * off lengths default to 500, times to 3 and battery to 0.
 */
package com.calvatia.ringing.flashlight;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

public class SharePreferenceUtils {

	/**
	 * Lazily created on the first getInstance call and kept for the life of the process.
	 */
	private static SharePreferenceUtils instance;
	@SuppressWarnings("unused")
	private Context mContext;
	private SharedPreferences pre;
	private SharedPreferences.Editor editor;

	private SharePreferenceUtils(Context context) {
		super();
		mContext = context;
		
		// Uses MODE_MULTI_PROCESS on API 11 and above and MODE_PRIVATE below that. Both branches
		// use the same "data1" file.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			pre = context.getSharedPreferences(
					"data1", Context.MODE_MULTI_PROCESS);
		} else {
			pre = context.getSharedPreferences(
					"data1", Context.MODE_PRIVATE);
		}

		// A single editor is reused by every setter. Each setter commits right away, so there are
		// no pending edits between calls.
		editor = pre.edit();
	}

	/**
	 * The first Context passed is the one kept. Later calls ignore their argument.
	 */
	public static SharePreferenceUtils getInstance(Context context) {
		if (instance == null) {
			instance = new SharePreferenceUtils(context);
		}
		return instance;
	}

	public boolean getBoolean(String key, boolean value) {
		return pre.getBoolean(key, value);
	}

	public void setBoolean(String key, boolean value) {
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	/**
	 * Logs the new value under the tag "TEST" before storing it in "flash_alert".
	 */
	public void setFlashOnOff(boolean isFlashOnOff) {
		Log.d("TEST", "set on off: " + isFlashOnOff);
		editor.putBoolean("flash_alert", isFlashOnOff);
		editor.commit();
	}
	
	public boolean isFlashOnOff() {
		return pre.getBoolean("flash_alert", true);
	}

	public boolean isCall() {
		return pre.getBoolean("call", true);
	}

	public void setCall(boolean isCall) {
		editor.putBoolean("call", isCall);
		editor.commit();
	}

	public boolean isSMS() {
		return pre.getBoolean("sms", true);
	}

	public void setSMS(boolean isSMS) {
		editor.putBoolean("sms", isSMS);
		editor.commit();
	}


	public boolean isNormalMode() {
		return pre.getBoolean("nomal", true);
	}

	public void setNormalMode(boolean isNormalMode) {
		editor.putBoolean("nomal", isNormalMode);
		editor.commit();
	}

	public boolean isVibrateMode() {
		return pre.getBoolean("vibrate", true);
	}

	public void setVibrateMode(boolean isVibrateMode) {
		editor.putBoolean("vibrate", isVibrateMode);
		editor.commit();
	}

	public boolean isSilentMode() {
		return pre.getBoolean("silent", true);
	}

	public void setSilentMode(boolean isSilentMode) {
		editor.putBoolean("silent", isSilentMode);
		editor.commit();
	}

	/**
	 * The "sms_on" and "sms_off" keys hold on and off lengths, both 500 when unset.
	 */
	public int getOnLength() {
		return pre.getInt("sms_on", 500);
	}

	public void setOnLength(int smsOn) {
		editor.putInt("sms_on", smsOn);
		editor.commit();
	}

	public int getOffLength() {
		return pre.getInt("sms_off", 500);
	}

	public void setOffLength(int smsOff) {
		editor.putInt("sms_off", smsOff);
		editor.commit();
	}
	
	public int getTimes() {
		return pre.getInt("times", 3);
	}
	
	public void setTimes(int smsTimes) {
		editor.putInt("times", smsTimes);
		editor.commit();
	}
	
	public int getBattery() {
		return pre.getInt("battery", 0);
	}
	
	public void setBattery(int battery) {
		editor.putInt("battery", battery);
		editor.commit();
	}

}
