/* Stand-in for UpdateChecker (not served by any registry): there is no app store here, so a check never
 * finds a newer version and shows nothing. Only the members the app calls. */
package com.rampo.updatechecker;

import android.app.Activity;

import com.rampo.updatechecker.store.Store;

public class UpdateChecker {
    private static Store store = Store.GOOGLE_PLAY;
    private static int successfulChecksRequired = 5;
    private static Activity activity;

    public UpdateChecker(Activity a) { activity = a; }

    public static void setStore(Store s) { store = s; }

    public static void setSuccessfulChecksRequired(int n) { successfulChecksRequired = n; }

    public static void start() { }
}
