/*
 * Base for the app's tests: each test starts at noon device time with the stop server on loopback,
 * then drives the app through these helpers in the order a user would. The order is: set a
 * location fix, open MainActivity, call the plugin as the web does, answer permission prompts,
 * report positions to GeofencingClient, and read or tap the notifications. Fields fill as those
 * steps run: app, servidor and api in preparar, control and actividad only in abrir, so llamar,
 * responder and tocar's follow-ups need abrir first.
 */
package ar.pelmenex.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.google.android.gms.location.LocationServices;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import paradas.ServidorParadas;

/** La app bajo Robolectric con el servidor de paradas de stubs/ en loopback: hace la parte de Android y del web. */
@RunWith(RobolectricTestRunner.class)
public abstract class Escenario {
  /** Av. Corrientes y 9 de Julio, la parada 101 de stubs/paradas/paradas.json. */
  static final double LAT = -34.60370, LON = -58.38160;

  Application app;
  HttpServer servidor;
  String api;
  /**
   * Kept so tests can hand a new intent to the running activity, as tapping a notification action
   * would.
   */
  ActivityController<MainActivity> control;
  MainActivity actividad;

  @Before
  public void preparar() throws Exception {
    horaLocal(12);
    app = RuntimeEnvironment.getApplication();
    servidor = ServidorParadas.iniciar(0, Path.of("stubs/paradas/paradas.json"));
    // The URL uses the port the server reports after starting, so the plugin reaches this run's
    // server whatever port it got.
    api = "http://127.0.0.1:" + servidor.getAddress().getPort();
  }

  @After
  public void cerrar() {
    // A delay of 0 closes the server without waiting for open exchanges.
    servidor.stop(0);
  }

  /** avisar calla antes de las 5 de la hora del dispositivo: la zona horaria pone ahora a esa hora. */
  static void horaLocal(int hora) {
    int utc = ZonedDateTime.now(ZoneOffset.UTC).getHour();
    // Picks the whole-hour offset that makes local time read hora right now: at 15 UTC, hora 12
    // gives floorMod(9, 24) - 12 = -3, so UTC-3, and hora 4 gives floorMod(1, 24) - 12 = -11. The
    // offset stays in -12..+11; if the UTC hour turns over after this call, the local hour turns
    // with it.
    TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(Math.floorMod(hora - utc + 12, 24) - 12)));
  }

  MainActivity abrir(Intent intent) {
    // setup() runs create, start, resume and visible, so the bridge has loaded its plugins when
    // this returns.
    control = Robolectric.buildActivity(MainActivity.class, intent).setup();
    return actividad = control.get();
  }

  PluginCall llamar(String metodo, String json) throws Exception {
    // Plugins are looked up by their @CapacitorPlugin name, so Paradas must match the app plugin's
    // annotation.
    return actividad.callPlugin("Paradas", metodo, new JSObject(json));
  }

  /** Contesta como el usuario cada pedido de permisos hasta que la llamada resuelve (sí, si no se dice). */
  List<String> responder(PluginCall call, boolean... si) {
    List<String> pedidos = new ArrayList<>();
    // Stops once the call has a result, after at most five prompts.
    for (int i = 0; call.getResult() == null && i < 5; i++) {
      Intent pedido = shadowOf(actividad).getNextStartedActivityForResult().intent;
      String[] permisos = pedido.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
      // Answer i comes from si[i] and prompts past the end of si are accepted, so responder(c,
      // true, false, false) accepts the first prompt and denies the second and third.
      boolean acepta = i >= si.length || si[i];
      // Recorded without the android.permission. prefix, e.g.
      // ACCESS_COARSE_LOCATION,ACCESS_FINE_LOCATION for one two-permission prompt.
      pedidos.add(String.join(",", permisos).replace("android.permission.", ""));
      // Grants are applied before the result is delivered, because the bridge here ignores the
      // result array and the plugin sees grants only through checkSelfPermission.
      if (acepta) shadowOf(app).grantPermissions(permisos);
      int[] res = new int[permisos.length];
      Arrays.fill(res, acepta ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
      shadowOf(actividad).receiveResult(pedido, Activity.RESULT_OK, new Intent()
          .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permisos)
          .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, res));
    }
    return pedidos;
  }

  void ubicacion(double lat, double lon) {
    // Set only as a GPS fix; FusedLocationProviderClient as built here reads GPS only at high
    // accuracy and the network provider otherwise, where no fix is ever set.
    Location l = new Location(LocationManager.GPS_PROVIDER);
    l.setLatitude(lat);
    l.setLongitude(lon);
    l.setTime(System.currentTimeMillis());
    shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
  }

  /** Abre la app en (lat, lon), activa con todos los permisos y espera las geocercas. */
  PluginCall activar(double lat, double lon) throws Exception {
    ubicacion(lat, lon);
    abrir(null);
    PluginCall c = llamar("activar", "{\"api\":\"" + api + "\"}");
    responder(c);
    // Geofences may be registered after activar resolves, so this polls until the zona geofence
    // shows up.
    esperar(() -> geocercas().contains("zona"));
    return c;
  }

  List<String> geocercas() {
    // Ids come back in registration order, grouped by PendingIntent, which the order-sensitive
    // list asserts rely on.
    return LocationServices.getGeofencingClient(app).getRequestIds();
  }

  /** El dispositivo ve el teléfono en (lat, lon) y entrega las transiciones. */
  void pasarPor(double lat, double lon) throws Exception {
    LocationServices.getGeofencingClient(app).reportPosition(lat, lon);
    // reportPosition only fires the PendingIntents; idling the main looper runs the receivers they
    // reach.
    shadowOf(Looper.getMainLooper()).idle();
  }

  static void esperar(BooleanSupplier cond) throws InterruptedException {
    // Up to 500 rounds of 20 ms, about ten seconds, idling the main looper each round so work
    // posted to it can run; the final assert fails the test if cond never held.
    for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    assertTrue(cond.getAsBoolean());
  }

  Notification aviso(int id) {
    // Null when no notification with this id is showing, which is how tests check that a
    // notification stayed quiet or was cancelled.
    return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
  }

  static String texto(Notification n) {
    // Title and text joined by |, the form of the expected strings in the tests.
    return n.extras.getString(Notification.EXTRA_TITLE) + "|" + n.extras.getCharSequence(Notification.EXTRA_TEXT);
  }

  static List<String> acciones(Notification n) {
    List<String> l = new ArrayList<>();
    for (Notification.Action a : n.actions) l.add(a.title.toString());
    return l;
  }

  /** Toca la acción (o el aviso, con -1) y devuelve la actividad que abrió. */
  Intent tocar(Notification n, int accion) throws Exception {
    (accion < 0 ? n.contentIntent : n.actions[accion].actionIntent).send();
    // Idling runs whatever the PendingIntent started; the result is null if no activity was
    // started.
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(app).getNextStartedActivity();
  }
}
