// Stand-in for Google Play services' geofencing, a service of the device: it keeps each app's
// geofences by PendingIntent, and reportPosition plays the device seeing the phone at a position.
package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class GeofencingClient {
  private static final Map<Context, Map<PendingIntent, List<Geofence>>> DEVICE = new WeakHashMap<>();

  private final Context context;

  GeofencingClient(Context context) {
    this.context = context.getApplicationContext();
  }

  private Map<PendingIntent, List<Geofence>> registered() {
    return DEVICE.computeIfAbsent(context, k -> new LinkedHashMap<>());
  }

  public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
    if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
      return Tasks.forException(new SecurityException("geofences need ACCESS_FINE_LOCATION"));
    synchronized (DEVICE) {
      List<Geofence> list = registered().computeIfAbsent(pendingIntent, k -> new ArrayList<>());
      for (Geofence g : request.geofences) {
        list.removeIf(old -> old.getRequestId().equals(g.getRequestId()));
        list.add(g);
      }
    }
    return Tasks.forResult(null);
  }

  public Task<Void> removeGeofences(PendingIntent pendingIntent) {
    synchronized (DEVICE) {
      registered().remove(pendingIntent);
    }
    return Tasks.forResult(null);
  }

  /** The request ids of this app's registered geofences. */
  public List<String> getRequestIds() {
    List<String> ids = new ArrayList<>();
    synchronized (DEVICE) {
      for (List<Geofence> list : registered().values()) for (Geofence g : list) ids.add(g.getRequestId());
    }
    return ids;
  }

  /**
   * The device sees the phone at this position: each PendingIntent gets a DWELL for its DWELL
   * geofences that hold the position and an EXIT for its EXIT geofences that don't.
   */
  public void reportPosition(double latitude, double longitude) throws PendingIntent.CanceledException {
    Map<PendingIntent, List<Geofence>> copy;
    synchronized (DEVICE) {
      copy = new LinkedHashMap<>(registered());
    }
    float[] metres = new float[1];
    // Unlike Play services, which reports a transition only when the state changes, every call
    // resends DWELL for each geofence holding the point and EXIT for each one outside, with no
    // loitering delay.
    for (Map.Entry<PendingIntent, List<Geofence>> e : copy.entrySet()) {
      List<String> dwell = new ArrayList<>();
      List<String> exit = new ArrayList<>();
      for (Geofence g : e.getValue()) {
        Location.distanceBetween(latitude, longitude, g.latitude, g.longitude, metres);
        boolean inside = metres[0] <= g.radius;
        if (inside && (g.transitionTypes & Geofence.GEOFENCE_TRANSITION_DWELL) != 0) dwell.add(g.getRequestId());
        if (!inside && (g.transitionTypes & Geofence.GEOFENCE_TRANSITION_EXIT) != 0) exit.add(g.getRequestId());
      }
      send(e.getKey(), Geofence.GEOFENCE_TRANSITION_DWELL, dwell);
      send(e.getKey(), Geofence.GEOFENCE_TRANSITION_EXIT, exit);
    }
  }

  private void send(PendingIntent pi, int transition, List<String> ids) throws PendingIntent.CanceledException {
    if (ids.isEmpty()) return;
    Intent fill = new Intent()
        .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
        .putExtra(GeofencingEvent.EXTRA_GEOFENCES, ids.toArray(new String[0]));
    pi.send(context, 0, fill);
  }
}
