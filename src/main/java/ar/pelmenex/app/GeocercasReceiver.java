/*
 * Takes the geofence events Play services sends through Geocercas' PendingIntent. An exit from
 * "zona" refreshes the fences around the new location, and a dwell in "p:<id>" asks Geocercas to
 * notify about that stop.
 */
package ar.pelmenex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

/** Receptor de las transiciones de geocerca. */
public class GeocercasReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    GeofencingEvent ev = GeofencingEvent.fromIntent(intent);
    if (ev == null || ev.hasError() || ev.getTriggeringGeofences() == null) return;
    int transicion = ev.getGeofenceTransition();
    for (Geofence g : ev.getTriggeringGeofences()) {
      String id = g.getRequestId();
      if (id.equals("zona") && transicion == Geofence.GEOFENCE_TRANSITION_EXIT) {
        // salió de la zona: volver a registrar las paradas cercanas
        PendingResult r = goAsync();
        Geocercas.refrescar(context, r::finish);
      } else if (id.startsWith("p:") && transicion == Geofence.GEOFENCE_TRANSITION_DWELL) {
        Geocercas.avisar(context, Integer.parseInt(id.substring(2)));
      }
    }
  }
}
