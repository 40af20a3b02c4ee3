/*
 * Stand-in for Firebase Remote Config (not served by any registry). There is no config server here:
 * values are the defaults the app configures (an XML defaults resource, or a map), per namespace.
 * fetch/activateFetched keep the fetch time only; a fetch's task is done when it is handed out.
 * Only the members the app calls.
 */
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    /** Guards the settings the app applies. */
    public final ReadWriteLock settingsLock = new ReentrantReadWriteLock();
    /** The settings in force. */
    public final FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings();
    private final FirebaseRemoteConfigInfo info = new FirebaseRemoteConfigInfo(settings);
    private final Context context;
    private final Map<String, Map<String, String>> values = new HashMap<>();

    private FirebaseRemoteConfig(Context context) { this.context = context; }

    /** Throws IllegalStateException until FirebaseApp is initialized, as the real one does. */
    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig(FirebaseApp.getInstance().getApplicationContext());
        return instance;
    }

    public FirebaseRemoteConfigInfo getInfo() { return info; }

    /** Called after the settings change; nothing is kept outside this process here. */
    public void saveSettings() { }

    public void setConfigSettings(FirebaseRemoteConfigSettings s) {
        settingsLock.writeLock().lock();
        try { settings.setDeveloperModeEnabled(s != null && s.isDeveloperModeEnabled()); }
        finally { settingsLock.writeLock().unlock(); }
    }

    /** Reads a defaults XML resource (defaultsMap/entry/key,value) into the namespace. */
    public void setDefaults(int resourceId, String namespace) {
        Map<String, Object> map = new HashMap<>();
        try {
            XmlResourceParser p = context.getResources().getXml(resourceId);
            String tag = null, key = null, value = null;
            for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
                if (e == XmlPullParser.START_TAG) tag = p.getName();
                else if (e == XmlPullParser.TEXT && "key".equals(tag)) key = p.getText();
                else if (e == XmlPullParser.TEXT && "value".equals(tag)) value = p.getText();
                else if (e == XmlPullParser.END_TAG) {
                    if ("entry".equals(p.getName()) && key != null) { map.put(key.trim(), value == null ? "" : value.trim()); key = value = null; }
                    tag = null;
                }
            }
            p.close();
        } catch (Exception ex) {
            throw new IllegalArgumentException("bad remote config defaults resource", ex);
        }
        setDefaults(map, namespace);
    }

    public synchronized void setDefaults(Map<String, Object> defaults, String namespace) {
        Map<String, String> ns = values.get(namespace);
        if (ns == null) values.put(namespace, ns = new HashMap<>());
        for (Map.Entry<String, Object> e : defaults.entrySet()) ns.put(e.getKey(), String.valueOf(e.getValue()));
    }

    public Task<Void> fetch(long cacheExpirationSeconds) {
        info.fetchTimeMillis = System.currentTimeMillis();
        return new Task<>(null);
    }

    public boolean activateFetched() { return info.fetchTimeMillis >= 0; }

    public synchronized String getString(String key, String namespace) {
        Map<String, String> ns = values.get(namespace);
        String v = ns == null ? null : ns.get(key);
        return v == null ? "" : v;
    }

    public boolean getBoolean(String key, String namespace) {
        String v = getString(key, namespace).toLowerCase();
        return v.equals("true") || v.equals("1") || v.equals("yes") || v.equals("on");
    }

    public long getLong(String key, String namespace) {
        try { return Long.parseLong(getString(key, namespace)); } catch (NumberFormatException e) { return 0L; }
    }
}
