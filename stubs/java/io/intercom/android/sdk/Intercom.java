/* Stand-in for the Intercom SDK (not served by any registry): a customer-messaging service that is not
 * rebuilt here. It keeps the user, attributes and events in memory; its screens are not shown.
 * Only the members the app calls. */
package io.intercom.android.sdk;

import android.app.Application;

import io.intercom.android.sdk.identity.Registration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Intercom {
    public static final Visibility VISIBLE = Visibility.VISIBLE;
    public static final Visibility GONE = Visibility.GONE;

    public enum Visibility { VISIBLE, GONE }

    private static Intercom client;
    public String userId;
    public boolean unidentified;
    public Visibility inAppMessageVisibility = VISIBLE;
    public final Map<String, Object> attributes = new HashMap<>();
    public final List<String> events = new ArrayList<>();

    public static synchronized void initialize(Application application, String apiKey, String appId) {
        if (client == null) client = new Intercom();
    }

    public static synchronized Intercom client() {
        if (client == null) throw new IllegalStateException("Please call Intercom.initialize() before requesting the client.");
        return client;
    }

    public void setInAppMessageVisibility(Visibility v) { inAppMessageVisibility = v; }

    public void displayMessageComposer() { }

    public void displayConversationsList() { }

    public void registerIdentifiedUser(Registration registration) {
        userId = registration.getUserId();
        unidentified = false;
    }

    public void registerUnidentifiedUser() {
        userId = null;
        unidentified = true;
    }

    public void updateUser(Map<String, ?> data) { attributes.putAll(data); }

    public void reset() {
        userId = null;
        unidentified = false;
        attributes.clear();
    }

    public void logEvent(String name, Map<String, ?> metaData) { events.add(name); }
}
