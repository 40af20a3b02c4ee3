package com.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;

/**
 * The app's lasting preferences, in a store of their own: the default shared preferences are where
 * the preference screens' widgets write while open, and AppPreferenceFragment moves them here.
 * Creating a holder also makes its editor the shared one returned by editor()/getEditor().
 */
public class PrefsEditorHolder implements SharedPreferences {
    private static SharedPreferences.Editor sharedEditor;
    private final SharedPreferences prefs;

    public PrefsEditorHolder(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        synchronized (PrefsEditorHolder.class) {
            sharedEditor = prefs.edit();
        }
    }

    /** The editor of the last holder created. */
    public static synchronized SharedPreferences.Editor editor() {
        return sharedEditor;
    }

    public static SharedPreferences.Editor getEditor() {
        return editor();
    }

    @Override public Map<String, ?> getAll() { return prefs.getAll(); }
    @Override public String getString(String key, String defValue) { return prefs.getString(key, defValue); }
    @Override public Set<String> getStringSet(String key, Set<String> defValues) { return prefs.getStringSet(key, defValues); }
    @Override public int getInt(String key, int defValue) { return prefs.getInt(key, defValue); }
    @Override public long getLong(String key, long defValue) { return prefs.getLong(key, defValue); }
    @Override public float getFloat(String key, float defValue) { return prefs.getFloat(key, defValue); }
    @Override public boolean getBoolean(String key, boolean defValue) { return prefs.getBoolean(key, defValue); }
    @Override public boolean contains(String key) { return prefs.contains(key); }
    @Override public Editor edit() { return prefs.edit(); }
    @Override public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener l) { prefs.registerOnSharedPreferenceChangeListener(l); }
    @Override public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener l) { prefs.unregisterOnSharedPreferenceChangeListener(l); }
}
