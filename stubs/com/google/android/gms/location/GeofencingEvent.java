// Stand-in for Google Play services' GeofencingEvent, read back from the intent that GeofencingClient sends.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Errors are judged only by a missing transition extra, unlike Play services, which reads a
 * separate error code.
 */
public class GeofencingEvent {
  static final String EXTRA_TRANSITION = "com.google.android.gms.location.EXTRA_TRANSITION";
  static final String EXTRA_GEOFENCES = "com.google.android.gms.location.EXTRA_GEOFENCES";

  private final int transition;
  private final String[] requestIds;

  private GeofencingEvent(Intent intent) {
    transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
    requestIds = intent.getStringArrayExtra(EXTRA_GEOFENCES);
  }

  public static GeofencingEvent fromIntent(Intent intent) {
    return new GeofencingEvent(intent);
  }

  /** An intent that carries no transition is not a geofencing event. */
  public boolean hasError() {
    return transition == -1;
  }

  public int getGeofenceTransition() {
    return transition;
  }

  public List<Geofence> getTriggeringGeofences() {
    if (requestIds == null) return null;
    List<Geofence> list = new ArrayList<>();
    for (String id : requestIds) list.add(new Geofence.Builder().setRequestId(id).build());
    return list;
  }
}
