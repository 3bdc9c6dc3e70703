package com.calvatia.ringing.flashlight;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

/**
 * Launcher. Hosts the screens in one container: LEDFlash by default, SettingActivity when started
 * with the boolean extra "settings". Back on LEDFlash shows RateFragment, back on the settings
 * returns to the main screen, back on RateFragment leaves the app.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (savedInstanceState == null) {
            show(getIntent().getBooleanExtra("settings", false) ? new SettingActivity() : new LEDFlash());
        }
    }

    private void show(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    @Override
    public void onBackPressed() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.container);
        if (current instanceof LEDFlash) {
            show(new RateFragment());
        } else if (current instanceof SettingActivity) {
            ((SettingActivity) current).backToMain();
        } else {
            super.onBackPressed();
        }
    }
}
