// Stand-in for Google Play services' fused location: Android's LocationManager's last known fix,
// from GPS at high accuracy and from the network otherwise.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FusedLocationProviderClient {
  private final Context context;

  FusedLocationProviderClient(Context context) {
    this.context = context;
  }

  public Task<Location> getCurrentLocation(int priority, CancellationToken cancellationToken) {
    LocationManager lm = context.getSystemService(LocationManager.class);
    // Uses the last known fix; Play services finds a current one, honouring the token.
    return Tasks.forResult(lm.getLastKnownLocation(
        priority == Priority.PRIORITY_HIGH_ACCURACY ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER));
  }
}
