/* Stand-in for AppRater (not served by any registry): counts app launches in its own preferences. An
 * app-store rating prompt is not rebuilt here. Only the members the app calls. */
package org.codechimp.apprater;

import android.content.Context;
import android.content.SharedPreferences;

public final class AppRater {
    private static boolean darkTheme;

    private AppRater() { }

    public static void setDarkTheme() { darkTheme = true; }

    public static void app_launched(Context context) {
        SharedPreferences p = context.getSharedPreferences("apprater", 0);
        p.edit().putLong("launch_count", p.getLong("launch_count", 0) + 1).apply();
    }
}
