/*
 * Stores the user's chosen language in default shared preferences and applies it to the JVM
 * default Locale and the app's resource configuration. A dialog flow lets the user pick a language
 * and confirm a restart. On confirmation it clears the session, applies the new locale, and
 * relaunches MainActivity by scheduling an alarm and ending the process. applySavedLocale
 * reapplies the stored choice, falling back to the current default language when none is stored.
 */
package com.meltelix.wibmo.core;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.main.MainActivity;

import java.util.Locale;

public final class LocaleHelper {
    private static String TAG = "LocaleHelper";

    /**
     * setAppLocale also writes the preference, so this re-saves the stored value before applying
     * it. On first run, that value is the current default language.
     */
    public static void applySavedLocale(Context ctx) {
        String lang = getSavedLanguage(ctx);
        setAppLocale(ctx, lang);
    }

    /**
     * The fallback is the JVM default locale's language, which after any setAppLocale call in this
     * process is the last applied language.
     */
    public static String getSavedLanguage(Context context) {
        String lang = Locale.getDefault().getLanguage();
        lang = getSavedLanguage(context, lang);
        return lang;
    }

    public static void setAppLocale(Context context, String language) {
        // commit writes synchronously, which matters because the restart flow calls System.exit
        // right after this method; an asynchronous apply might not reach disk in time.
        SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(context).edit();
        pref.putString("Locale.Helper.Selected.Language", language);
        pref.commit();
        Locale locale = new Locale(language);
        Locale.setDefault(locale);

        Resources res = context.getResources();
        Configuration config = res.getConfiguration();
        // updateConfiguration changes this Resources object in place, so strings loaded from it
        // afterwards use the new language. Views that are already inflated keep their old text.
        config.locale = locale;
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    public static String getSavedLanguage(Context context, String defaultVal) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("Locale.Helper.Selected.Language", defaultVal);
    }

    /**
     * The tapped item's position, not its text, is passed on. The order of array_Language_list
     * must therefore match the index mapping in changeLanguageWithRestart.
     */
    public static void showLanguagePicker(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.label_select_language)
                .setItems(R.array.array_Language_list, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        changeLanguageWithRestart(activity, which);
                    }
                });
        builder.show();
    }

    public static void changeLanguageWithRestart(final Activity activity, final int languageIndex) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(activity)
                .setCancelable(true)
                .setMessage(activity.getString(R.string.label_app_will_restart));

        builder1.setPositiveButton(
                activity.getResources().getString(com.telrovan.R.string.label_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The session is cleared before the locale branch, so it is cleared for
                        // every confirmed choice. An index outside 0 to 2 changes no locale but
                        // still clears the session and restarts.
                        UserSession.clearSession();
                        try {
                            if (languageIndex == 0) {
                                setAppLocale(activity, "en");
                                UiUtils.showLongToast(activity, activity.getString(R.string.label_lang_changed));
                            } else if (languageIndex == 1) {
                                setAppLocale(activity, "hi");
                                UiUtils.showLongToast(activity, activity.getString(R.string.label_lang_changed));
                            } else if (languageIndex == 2) {
                                setAppLocale(activity, "kn");
                                UiUtils.showLongToast(activity, activity.getString(R.string.label_lang_changed));
                            }
                            // Restart the app
                            Intent i = new Intent(activity, MainActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                    Intent.FLAG_ACTIVITY_NEW_TASK);
                            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request
                            // code 1234, so only this relaunch stays scheduled.
                            PendingIntent mPendingIntent = PendingIntent.getActivity(
                                    activity,
                                    1234,
                                    i,
                                    PendingIntent.FLAG_CANCEL_CURRENT);
                            AlarmManager mgr = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
                            // The alarm fires about one millisecond from now, after System.exit
                            // has ended the process. The NEW_TASK and CLEAR_TASK flags start
                            // MainActivity in a fresh task.
                            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1, mPendingIntent);
                            System.exit(0);
                        } catch (Throwable throwable) {
                            // Reapplying the saved locale leaves preferences and resources in
                            // agreement. If setAppLocale already saved the new language before the
                            // failure, that language is applied; otherwise the previous one is.
                            Bugsnag.notify(throwable);
                            applySavedLocale(activity);
                            UiUtils.showLongToast(activity, activity.getString(R.string.error_lang_changed));
                        }
                    }
                });

        builder1.setNegativeButton(
                activity.getResources().getString(com.telrovan.R.string.label_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        UiUtils.showLongToast(activity, activity.getString(R.string.label_language_not_changed));
                    }
                }).show();
    }
}
