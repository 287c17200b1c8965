/*
 * Registers ParadasPlugin before super.onCreate so the Capacitor bridge created there includes it.
 */
package ar.pelmenex.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(ParadasPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
