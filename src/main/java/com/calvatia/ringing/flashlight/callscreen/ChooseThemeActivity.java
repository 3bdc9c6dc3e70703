/*
 * Lays out the theme grid in three columns and wires two buttons. One reads the picked position
 * back from the "your_prefs" store, saves the theme number with tray preferences, decodes the
 * matching drawable into Glob.bg_theme and opens Settheme. The other starts LED_CallScreenService
 * as a preview.
 */
package com.calvatia.ringing.flashlight.callscreen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.calvatia.ringing.flashlight.BgAdapterRec;
import com.calvatia.ringing.flashlight.R;
import com.calvatia.ringing.flashlight.Settheme;
import com.calvatia.ringing.flashlight.myapp.Glob;

import net.grandcentrix.tray.AppPreferences;

/**
 * Call-screen theme chooser: the 14 backgrounds in a grid (BgAdapterRec marks the chosen one).
 * "Set" stores the chosen position + 1 as "selected_theme_id" and opens the Settheme preview;
 * "Preview" shows the call overlay with a sample caller.
 */
public class ChooseThemeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_theme);

        RecyclerView grid = (RecyclerView) findViewById(R.id.theme_grid);
        grid.setLayoutManager(new GridLayoutManager(this, 3));
        grid.setAdapter(new BgAdapterRec(this));

        findViewById(R.id.bttn_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position comes from preferences, not from the grid. With nothing saved, the
                // default 0 gives theme 1, so the drawable looked up below is "ss1".
                int themeId = getSharedPreferences("your_prefs", Context.MODE_PRIVATE).getInt("your_int_key", 0) + 1;
                new AppPreferences(ChooseThemeActivity.this).put("selected_theme_id", themeId);
                // Glob.bg_theme is a static field, so the decoded bitmap stays there for other
                // screens after this activity ends.
                Glob.bg_theme = BitmapFactory.decodeResource(getResources(),
                        getResources().getIdentifier("ss" + themeId, "drawable", getPackageName()));
                startActivity(new Intent(ChooseThemeActivity.this, Settheme.class));
            }
        });

        findViewById(R.id.bttn_preview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This intent sets the "debug" extra and no "is_incoming" extra, unlike the
                // intents CallStateReceiver sends for real calls.
                Intent preview = new Intent(ChooseThemeActivity.this, LED_CallScreenService.class);
                preview.putExtra("phoneNumber", "+1 555 0100");
                preview.putExtra("debug", true);
                startService(preview);
            }
        });
    }
}
