/* Stand-in for Google Play Services (not served by any registry): app indexing; started actions are kept in memory, nothing is sent. Only the members the app calls. */
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

public final class AppIndex {
    public static final Api<Object> API = new Api<>("AppIndex.API");
    public static final AppIndexApi AppIndexApi = new AppIndexApi();

    private AppIndex() { }

    public static final class AppIndexApi {
        public final List<Action> started = new ArrayList<>();

        public synchronized PendingResult<Status> start(GoogleApiClient client, Action action) {
            started.add(action);
            return new PendingResult<>(Status.SUCCESS);
        }

        public synchronized PendingResult<Status> end(GoogleApiClient client, Action action) {
            for (int i = started.size() - 1; i >= 0; i--) {
                if (started.get(i).appUri.equals(action.appUri)) { started.remove(i); break; }
            }
            return new PendingResult<>(Status.SUCCESS);
        }
    }
}
