package me.dozen.dpreference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the DPreference library, which no registry serves here. It holds only the members
 * that AppPreference calls and hands each on to the app's SharedPreferences file of the given
 * name, so values persist.
 */
public class DPreference {

    private final SharedPreferences preferences;

    public DPreference(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public void removePreference(String key) {
        preferences.edit().remove(key).apply();
    }
}
