// Stand-in for Google Play services' Geofence: a circle and the transitions it reports.
package com.google.android.gms.location;

public final class Geofence {
  public static final int GEOFENCE_TRANSITION_EXIT = 2;
  public static final int GEOFENCE_TRANSITION_DWELL = 4;
  public static final long NEVER_EXPIRE = -1L;

  private final String requestId;
  final double latitude;
  final double longitude;
  final float radius;
  final int transitionTypes;

  private Geofence(Builder b) {
    requestId = b.requestId;
    latitude = b.latitude;
    longitude = b.longitude;
    radius = b.radius;
    transitionTypes = b.transitionTypes;
  }

  public String getRequestId() {
    return requestId;
  }

  public static final class Builder {
    private String requestId;
    private double latitude;
    private double longitude;
    private float radius;
    private int transitionTypes;

    public Builder setRequestId(String requestId) {
      this.requestId = requestId;
      return this;
    }

    public Builder setCircularRegion(double latitude, double longitude, float radius) {
      this.latitude = latitude;
      this.longitude = longitude;
      this.radius = radius;
      return this;
    }

    public Builder setTransitionTypes(int transitionTypes) {
      this.transitionTypes = transitionTypes;
      return this;
    }

    public Builder setLoiteringDelay(int loiteringDelayMs) {
      return this;
    }

    public Builder setExpirationDuration(long durationMillis) {
      return this;
    }

    public Geofence build() {
      return new Geofence(this);
    }
  }
}
