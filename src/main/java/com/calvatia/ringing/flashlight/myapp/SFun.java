package com.calvatia.ringing.flashlight.myapp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String settings of the credit and ad screens ("main" balance, "rate", "reward", dates).
 */
public class SFun {

    private final SharedPreferences prefs;

    public SFun(Context context) {
        prefs = context.getSharedPreferences("sfun", Context.MODE_PRIVATE);
    }

    /**
     * The stored value, or "" when the key was never set.
     */
    public String getVar(String key) {
        return prefs.getString(key, "");
    }

    public void setVar(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }
}
