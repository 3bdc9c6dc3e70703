/*
 * Turns the screen into a light: a full-screen layout that stays on and toggles a back button and
 * a vertical brightness slider on each touch. The slider sets this window's brightness while it
 * moves and writes the system brightness when released. Each resume sets an alarm to
 * AutoOffAlarmReceiver for the saved timeout and registers a receiver for the close-screen action,
 * which finishes the activity. Without a camera flash, a settings button that leads to
 * MainActivity is shown.
 */
package com.calvatia.ringing.flashlight;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

public class ScreenActivity extends Activity {
	
	/**
	 * Window brightness from 0 to 1 set by the slider; onStopTrackingTouch scales it to the
	 * system's 0–255 range.
	 */
	float BackLightValue;
	/**
	 * Starts true because the controls begin hidden; each ACTION_DOWN flips it.
	 */
	boolean controlsHidden = true;
	private ImageView back;
	private RelativeLayout mainlayout;
	private Button backButton;
	private static Context context;
	private VerticalSeekBar verticalSeekBar;
	SharedPreferences prefs;

    @Override
    protected void onResume() {
        super.onResume();
        // The timeout defaults to 5. Values above 60 skip the auto-off alarm and the close
        // receiver. The timeout is in minutes and offMillis in milliseconds: 5 gives 300000.
        int off_time=prefs.getInt("off_tout", 5);
        if(off_time<=60)
        {
            Intent intent = new Intent(this, AutoOffAlarmReceiver.class);
            // AlarmManager.set replaces an alarm with the same PendingIntent, so each resume
            // restarts the countdown instead of adding another alarm.
            PendingIntent pIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
            AlarmManager alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
            int offMillis=off_time*60*1000;
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + offMillis, pIntent);
            // A broadcast with action app.real.flashlight.closescreen finishes this activity. One
            // receiver serves every resume, and onDestroy unregisters it.
            if (closeScreenReceiver == null) {
                closeScreenReceiver = new CloseScreenReceiver();
                this.registerReceiver(closeScreenReceiver, new IntentFilter("app.real.flashlight.closescreen"));
            }
        }
    }
    private CloseScreenReceiver closeScreenReceiver;
    @Override
    protected void onDestroy() {
        if (closeScreenReceiver != null) unregisterReceiver(closeScreenReceiver);
        super.onDestroy();
    }
    class CloseScreenReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    }
    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen);

        prefs= PreferenceManager.getDefaultSharedPreferences(this);
        backButton=(Button)findViewById(R.id.back_button);
        mainlayout=(RelativeLayout)findViewById(R.id.layout);
        mainlayout.setOnTouchListener(new TouchToggleListener());
        // Devices without a camera flash get a settings button and a different back-button image.
        if(!this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)){
        	Button sttngsBttn=(Button)findViewById(R.id.bttn_sttngs_screen);
        	sttngsBttn.setVisibility(View.VISIBLE);
        	sttngsBttn.setOnClickListener(new SettingsClickListener());
            backButton.setBackgroundResource(R.drawable.screen_off_button);
        }
        // Keeps the display on while this activity is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        	// Immersive flags on KitKat and above hide the status and navigation bars until the
        	// user swipes.
        	getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |View.SYSTEM_UI_FLAG_LAYOUT_STABLE |View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |View.SYSTEM_UI_FLAG_FULLSCREEN |View.SYSTEM_UI_FLAG_IMMERSIVE); }
		
		
        backButton.setOnClickListener(new BackClickListener());
        
        LinearLayout buttonLayout=(LinearLayout)this.findViewById(R.id.bttn_linearlay);
        buttonLayout.setOnClickListener(new LayoutClickListener());
        
        verticalSeekBar=(VerticalSeekBar)findViewById(R.id.vertical_seekbar);
        
        int currBrightness=0;
	    try {
	        currBrightness = Settings.System.getInt(getContentResolver(),Settings.System.SCREEN_BRIGHTNESS);
	    } catch (SettingNotFoundException e) {
	        e.printStackTrace();
	    }
	    // System brightness from 0 to 255 becomes slider progress from 0 to 100: 128 gives 50. If
	    // the setting is missing, the value stays 0.
	    verticalSeekBar.setProgress(currBrightness*100/255);
	    verticalSeekBar.setOnSeekBarChangeListener(new BrightnessSeekListener());
      
    }
    
    public void backToMain(){
    	// Returns RESULT_OK to the caller, and the zero transition makes the screen close without
    	// animation.
    	setResult(RESULT_OK,new Intent());
    	finish();
    	this.overridePendingTransition(0, 0);
    }
    @Override
    public void onBackPressed() {
        // Starts the main screen without finishing this activity, skipping its auto-on once.
        Intent intent = new Intent(this, MainActivity.class).putExtra("sttngs_back", true);
        startActivity(intent);
    }
    
    class LayoutClickListener implements OnClickListener{

		@Override
		public void onClick(View v) {
			backToMain();
		}
    	
    }
    class BackClickListener implements OnClickListener{

		@Override
		public void onClick(View v) {
			backToMain();
			
		}
    	
    }
    class TouchToggleListener implements OnTouchListener{

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Only ACTION_DOWN toggles, so one tap flips the controls once rather than again on
			// release.
			if(event.getAction() == MotionEvent.ACTION_DOWN)
	        {
				if(controlsHidden){
					backButton.setVisibility(View.VISIBLE);
					verticalSeekBar.setVisibility(View.VISIBLE);
					controlsHidden=false;
				}else{
					backButton.setVisibility(View.GONE);
					verticalSeekBar.setVisibility(View.GONE);
					controlsHidden=true;
				}
	        }
			// Returns true once the controls are hidden, so that touch is consumed. Returns false
			// once they are shown, and for non-down events returns the current state.
			return controlsHidden;
		}
    	
    }
    class SettingsClickListener implements OnClickListener{

		@Override
		public void onClick(View v) {
			// Finishes first and then opens MainActivity with the "settings" extra, with no
			// transition.
			ScreenActivity.this.finish();
        	startActivity(new Intent(ScreenActivity.this,MainActivity.class).putExtra("settings", true));
        	overridePendingTransition(0, 0);	
		}
    	
    }
    class BrightnessSeekListener implements SeekBar.OnSeekBarChangeListener{
    	@Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Progress from 0 to 100 maps to 0.0 to 1.0: 50 gives 0.5, which affects this window
            // only.
            BackLightValue = (float)progress/100;
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.screenBrightness = BackLightValue ;
            getWindow().setAttributes(lp);
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        	// Written only on release, so the system setting changes once per drag: 0.5 is stored
        	// as 127.
        	Settings.System.putInt(getContentResolver(),
	                Settings.System.SCREEN_BRIGHTNESS, (int) (BackLightValue*255));        }
    }
}
