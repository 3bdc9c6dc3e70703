/*
 * Shows the caller's name and number after a call ends and offers two follow-ups: texting the
 * number or calling it back. Both values arrive as intent extras and are read once in onCreate.
 * Calling back needs the CALL_PHONE permission; when it is missing, the flow resumes in
 * onRequestPermissionsResult, which calls startCall again once the grant arrives.
 */
package com.calvatia.ringing.flashlight.callscreen;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.calvatia.ringing.flashlight.R;
import com.google.firebase.analytics.FirebaseAnalytics;

public class AfterCallActivity extends Activity {

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult only acts on results
     * that carry it.
     */
    static final int REQUEST_setCallEnabled = 0;
    static String PERMISSION_CALL = Manifest.permission.CALL_PHONE;

    String phoneNumber;
    String callerName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_after_call);
        // Touches outside the window do not close this screen; only close, the back key or one of
        // the actions finishes it.
        setFinishOnTouchOutside(false);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        Intent intent = getIntent();
        phoneNumber = intent.getStringExtra("phoneNumber");
        callerName = intent.getStringExtra("callerName");

        initView();
    }

    private void initView(){
        TextView phoneNumberTextView = (TextView) findViewById(R.id.callerNumberTextView);
        TextView callerNameTextView = (TextView) findViewById(R.id.callerNameTextView);

        callerNameTextView.setText(callerName);
        phoneNumberTextView.setText(phoneNumber);
    }

    public void openMessageActivity(View view){

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());

        mFirebaseAnalytics.logEvent("after_call_send_message_clicked", null);

        // The smsto URI hands the number to a messaging app with the recipient already filled in;
        // this screen then finishes.
        startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneNumber)));
        finish();

    }

    public void startCall(View view){

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());

        mFirebaseAnalytics.logEvent("after_call_start_call_clicked", null);

        Intent in = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
        // Without CALL_PHONE the call is not placed here. The permission result re-enters this
        // method with a null view, which it never reads, so the analytics event is logged a second
        // time.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{PERMISSION_CALL}, REQUEST_setCallEnabled);
        } else {
            startActivity(in);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_setCallEnabled: {
                // An empty results array, as when the request is interrupted, counts as declined
                // and shows the toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startCall(null);
                } else {
                    Toast.makeText(this, getString(R.string.perm_declined), Toast.LENGTH_LONG).show();
                }
            }

            default:
                break;
        }
    }

    public void close(View view) {
        finish();
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
