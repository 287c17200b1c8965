// Stand-in for Google Play services' Geofence: a circle and the transitions it reports.
package com.google.android.gms.location;

public final class Geofence {
  public static final int GEOFENCE_TRANSITION_EXIT = 2;
  public static final int GEOFENCE_TRANSITION_DWELL = 4;
  public static final long NEVER_EXPIRE = -1L;

  private String requestId;
  double latitude;
  double longitude;
  float radius;
  int transitionTypes;

  public String getRequestId() {
    return requestId;
  }

  public static final class Builder {
    private final Geofence g = new Geofence();

    public Builder setRequestId(String requestId) {
      g.requestId = requestId;
      return this;
    }

    public Builder setCircularRegion(double latitude, double longitude, float radius) {
      g.latitude = latitude;
      g.longitude = longitude;
      g.radius = radius;
      return this;
    }

    public Builder setTransitionTypes(int transitionTypes) {
      g.transitionTypes = transitionTypes;
      return this;
    }

    public Builder setLoiteringDelay(int loiteringDelayMs) {
      // Ignored; Play services delays DWELL by this time.
      return this;
    }

    public Builder setExpirationDuration(long durationMillis) {
      // Ignored; Play services drops the geofence after this duration.
      return this;
    }

    public Geofence build() {
      return g;
    }
  }
}
