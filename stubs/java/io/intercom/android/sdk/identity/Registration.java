/* Stand-in for the Intercom SDK (not served by any registry): a user registration. Only the members the app calls. */
package io.intercom.android.sdk.identity;

public class Registration {
    private String userId;

    public Registration withUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public String getUserId() { return userId; }
}
