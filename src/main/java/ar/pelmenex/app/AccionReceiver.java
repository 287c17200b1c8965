package ar.pelmenex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Toque en "No" del aviso de la parada. */
public class AccionReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    int parada = intent.getIntExtra("parada", -1);
    // A missing extra reads as -1, so only real stop ids reach dijoNo.
    if (parada >= 0) Geocercas.dijoNo(context, parada);
  }
}
