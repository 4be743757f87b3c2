/*
 * Each getInstance and getEntry call builds a new object, and each Entry holds its own editor, so
 * its puts reach the file only through that same Entry's commit; clear bypasses that editor.
 */
package com.nornera.android.core.data.local;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the nornera SDK's preferences store (that vendor's service is not part of this
 * project): each entry is the app's SharedPreferences file of that name; puts wait for commit,
 * clear commits at once.
 */
public class SharedPreferencesManager {

    private final Context context;

    private SharedPreferencesManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static SharedPreferencesManager getInstance(Context context) {
        return new SharedPreferencesManager(context);
    }

    public Entry getEntry(String name) {
        return new Entry(context.getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    public static class Entry {
        private final SharedPreferences preferences;
        private final SharedPreferences.Editor editor;

        Entry(SharedPreferences preferences) {
            this.preferences = preferences;
            this.editor = preferences.edit();
        }

        public Entry put(String key, String value) {
            editor.putString(key, value);
            return this;
        }

        public Entry put(String key, int value) {
            editor.putInt(key, value);
            return this;
        }

        public Entry put(String key, long value) {
            editor.putLong(key, value);
            return this;
        }

        public Entry put(String key, boolean value) {
            editor.putBoolean(key, value);
            return this;
        }

        public boolean commit() {
            return editor.commit();
        }

        public void clear() {
            preferences.edit().clear().commit();
        }

        public String getString(String key, String defaultValue) {
            return preferences.getString(key, defaultValue);
        }

        public int getInt(String key, int defaultValue) {
            return preferences.getInt(key, defaultValue);
        }

        public long getLong(String key, long defaultValue) {
            return preferences.getLong(key, defaultValue);
        }

        public boolean getBoolean(String key, boolean defaultValue) {
            return preferences.getBoolean(key, defaultValue);
        }
    }
}
