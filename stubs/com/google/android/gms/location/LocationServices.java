// Stand-in for Google Play services' LocationServices (a service of the device).
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
  private LocationServices() {}

  public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
    return new FusedLocationProviderClient(context);
  }

  public static GeofencingClient getGeofencingClient(Context context) {
    return new GeofencingClient(context);
  }
}
