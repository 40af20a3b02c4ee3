/* Stand-in for Google Play Services (not served by any registry): a circular geofence. Only the members the app calls. */
package com.google.android.gms.location;

public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    int GEOFENCE_TRANSITION_DWELL = 4;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    final class Builder {
        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;
        private int loiteringDelay;
        private long expiration = NEVER_EXPIRE;
        private int transitionTypes;

        public Builder setRequestId(String id) { requestId = id; return this; }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setLoiteringDelay(int millis) { loiteringDelay = millis; return this; }

        public Builder setExpirationDuration(long millis) { expiration = millis; return this; }

        public Builder setTransitionTypes(int types) { transitionTypes = types; return this; }

        public Geofence build() {
            if (requestId == null) throw new IllegalArgumentException("Request ID not set.");
            return new Circle(requestId, latitude, longitude, radius, loiteringDelay, expiration, transitionTypes);
        }
    }

    /** The built fence. */
    final class Circle implements Geofence {
        final String requestId;
        final double latitude;
        final double longitude;
        final float radius;
        final int loiteringDelay;
        final long expiration;
        final int transitionTypes;

        Circle(String requestId, double latitude, double longitude, float radius, int loiteringDelay, long expiration, int transitionTypes) {
            this.requestId = requestId;
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            this.loiteringDelay = loiteringDelay;
            this.expiration = expiration;
            this.transitionTypes = transitionTypes;
        }

        @Override
        public String getRequestId() { return requestId; }
    }
}
