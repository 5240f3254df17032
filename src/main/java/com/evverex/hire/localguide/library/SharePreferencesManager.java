/*
 * A lazily created single instance wraps the app's private SharedPreferences file, which is named
 * after the package. Strings and ints are stored by key. Writing null or -1 removes the key, and
 * reading a missing key returns the same null or -1, so those values cannot be stored as real
 * data.
 */
package com.evverex.hire.localguide.library;

import android.content.Context;
import android.content.SharedPreferences;

import com.evverex.hire.localguide.MyApplication;

public class SharePreferencesManager {
    private SharedPreferences preferences;
    private static SharePreferencesManager programSettings;


    private SharePreferencesManager() {
        preferences = MyApplication.getAppContext().getSharedPreferences(MyApplication.getAppContext().getPackageName(),
                Context.MODE_PRIVATE);

    }
    /**
     * The first call creates the instance from MyApplication's context, and later calls return
     * that same object.
     */
    public static SharePreferencesManager getMe() {
        if (programSettings == null) {
            programSettings = new SharePreferencesManager();
        }
        return programSettings;
    }


    public String getGenericString(String key) {
        return preferences.getString(key, null);

    }

    public void setGenericString(String key, String value) {
        SharedPreferences.Editor prefsEditor = preferences.edit();
        if (value == null) {
            prefsEditor.remove(key);
        } else {
            prefsEditor.putString(key, value);
        }
        // apply saves to disk in the background, while the getters see the new value immediately.
        prefsEditor.apply();
    }

    public int getGenericInt(String key) {
        return preferences.getInt(key, -1);

    }

    public void setGenericInt(String key, int value) {
        SharedPreferences.Editor prefsEditor = preferences.edit();
        if (value == -1) {
            prefsEditor.remove(key);
        } else {
            prefsEditor.putInt(key, value);
        }
        prefsEditor.apply();
    }

}
