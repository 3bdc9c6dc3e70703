/*
 * Tests the settings screen, a SettingActivity shown inside a MainActivity started with the
 * "settings" extra. One test toggles each row and reads the flag back where its reader looks: the
 * default SharedPreferences or SharePreferenceUtils. Others cover the off-timer dialog, which
 * stores minutes as progress plus one and 61 for infinity, and the notification listener row. The
 * rest cover the rate dialog, whose visit counter and rated state live in the "mypref" file: each
 * openSettings call counts as a visit, and the fifth visit clears both keys and asks again.
 */
package com.calvatia.ringing.flashlight;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 7: the settings screen. */
public class SettingsTest extends AppTest {

    /** The settings screen, opened the way the main screen's settings button opens it. */
    private Activity openSettings() {
        // A new MainActivity with the extra set stands for the settings button's start, and each
        // such start counts as one visit for the rate dialog.
        Intent intent = new Intent(app, MainActivity.class).putExtra("settings", true);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private static boolean checked(Activity settings, int id) {
        return ((CompoundButton) settings.findViewById(id)).isChecked();
    }

    @Test
    public void eachRowTogglesItsCheckboxAndItsReaderSeesIt() throws Exception {
        Activity settings = openSettings();
        // Rows and boxes pair by index: clicking rows[i] must flip boxes[i], and all five start
        // checked when no preference is stored.
        int[] rows = {R.id.sttng_auto_on, R.id.sttng_ghost, R.id.sttng_vibro, R.id.incoming_auto_on, R.id.sms_auto_on};
        int[] boxes = {R.id.cb_auto_on, R.id.cb_foreground, R.id.cb_vibro, R.id.incoming_on, R.id.sms_on};
        for (int i = 0; i < rows.length; i++) {
            assertTrue(checked(settings, boxes[i]));
            click(settings.getWindow().getDecorView(), rows[i]);
            assertFalse(checked(settings, boxes[i]));
        }
        // The default passed is true, so false here proves the key was written as false, not left
        // missing.
        assertFalse(prefs().getBoolean("auto_on", true));        // read by LEDFlash
        assertFalse(prefs().getBoolean("persistence", true));
        assertFalse(prefs().getBoolean("vibro_fback", true));
        // AppTest clears the singleton before each test, so this instance reads the values the
        // rows just stored.
        SharePreferenceUtils alerts = SharePreferenceUtils.getInstance(app);
        assertFalse(alerts.isCall());                             // read by CallEvent
        assertFalse(alerts.isSMS());                              // read by SMSEvent

        // Clicking the row a second time sets the flag back, and the same instance sees it at
        // once.
        click(settings.getWindow().getDecorView(), R.id.incoming_auto_on);
        assertTrue(alerts.isCall());

        // the billing library finds no store here: the purchase state stays unpaid
        awaitTask(300);
        // With true as the default, false means the key was stored as false after the billing
        // attempt.
        assertFalse(prefs().getBoolean("noads_prchsd", true));
    }

    @Test
    public void offTimerDialogStoresMinutesOrInfinity() {
        Activity settings = openSettings();
        TextView row = (TextView) settings.findViewById(R.id.offtimer_dscrptn);
        // With off_tout unset, the row shows 5 minutes.
        assertEquals("Light turns off after 5 minutes", row.getText().toString());

        click(settings.getWindow().getDecorView(), R.id.sttng_off_timer);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        SeekBar minutes = (SeekBar) dialog.findViewById(R.id.tmout_seekbar);
        // The bar holds minutes minus one: 5 minutes is progress 4.
        assertEquals(4, minutes.getProgress());
        minutes.setProgress(60);
        // Progress 60, the top of the bar, is shown as ∞ and stored as 61.
        assertEquals("\u221E", ((TextView) dialog.findViewById(R.id.tv_custom_tmout)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        // 60 + 1 = 61, the value TorchTest also uses for no auto-off.
        assertEquals(61, prefs().getInt("off_tout", 0));
        assertEquals("Light turns off after \u221E minutes", row.getText().toString());

        click(settings.getWindow().getDecorView(), R.id.sttng_off_timer);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.tmout_seekbar)).setProgress(0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        // Progress 0 stores 0 + 1 = 1 minute.
        assertEquals(1, prefs().getInt("off_tout", 0));
        assertEquals("Light turns off after 1 minutes", row.getText().toString());
    }

    @Test
    public void notificationAccessRowOpensTheListenerSettings() {
        Activity settings = openSettings();
        click(settings.getWindow().getDecorView(), R.id.sttng_auto_start);
        // The row first shows an explanation dialog; only its positive button opens the listener
        // settings.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(app).getNextStartedActivity().getAction());
    }

    /**
     * The rate dialog appears after a delay; 500 ms of looper time lets it show. Each call opens
     * another settings screen and so counts one more visit.
     */
    private Dialog rateDialog() {
        openSettings();
        idle(500);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void rateDialogClosesByEachControlAndRateNowOpensTheStore() {
        Dialog dialog = rateDialog();
        dialog.findViewById(R.id.rate_later).performClick();
        assertFalse(dialog.isShowing());

        dialog = rateDialog();
        dialog.findViewById(R.id.dialog_close).performClick();
        assertFalse(dialog.isShowing());

        dialog = rateDialog();
        dialog.findViewById(R.id.rate_now).performClick();
        assertFalse(dialog.isShowing());
        // Rate now opens the store page for this package.
        assertEquals("market://details?id=" + app.getPackageName(),
                shadowOf(app).getNextStartedActivity().getData().toString());
        SharedPreferences rate = app.getSharedPreferences("mypref", Context.MODE_PRIVATE);
        // After rate now, the counter holds 5.
        assertEquals(5, rate.getInt("Counter_Later_Now", 0));
        assertFalse(rate.getAll().containsKey(null));   // the rated flag has a name

        openSettings();   // rated: no dialog on the next visits
        idle(500);
        // The visit after rating leaves the last dialog closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void leavingTheSettingsBeforeTheRateDialogIsSafe() {
        // A controller rather than a plain activity, so the test can end the lifecycle before the
        // delay passes.
        ActivityController<MainActivity> settings = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("settings", true)).setup();
        settings.get().onBackPressed();
        settings.pause().stop().destroy();
        idle(500);
        // A null latest dialog means no dialog was created at all after the activity was
        // destroyed.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void rateCounterCountsVisitsAndStartsOverOnTheFifth() {
        SharedPreferences rate = app.getSharedPreferences("mypref", Context.MODE_PRIVATE);
        // Seeds three counted visits, along with the counter value that rate now leaves.
        rate.edit().putInt("Counter_Later_Now", 5).putInt("iii", 3).commit();
        openSettings();
        // One visit adds one: 3 becomes 4.
        assertEquals(4, rate.getInt("iii", 0));
        openSettings();
        assertFalse(rate.contains("Counter_Later_Now"));   // the fifth visit clears it all
        assertFalse(rate.contains("iii"));
        idle(500);
        // After the reset, the next delay shows the dialog again.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());   // and asks again
    }
}
