/*
 * Checks the rules behind each feature one branch at a time: the gates that keep avisar quiet,
 * silencing after a second No, keeping old stops when the server fails, the zone size, activation
 * without location or background permission, the debug-only test notification, and recordar or No
 * without data. Most cases seed the SharedPreferences from Geocercas.prefs directly and then call
 * Geocercas or the plugin. They therefore depend on the key names written here and on timestamps
 * placed just inside or outside each window.
 */
package ar.pelmenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.getcapacitor.PluginCall;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.Test;

/** Las reglas en que descansan los trabajos, con sus ramas y errores. */
public class ReglasTest extends Escenario {
  /**
   * Millisecond spans used to put timestamps on either side of each rule's threshold.
   */
  static final long MIN = 60_000L, DIA = 24 * 60 * MIN;

  SharedPreferences prefs() {
    return Geocercas.prefs(app);
  }

  /** Con el caso aplicado avisar calla; después el estado vuelve a ser el de activar. */
  void callado(String caso, Consumer<SharedPreferences.Editor> cambio) {
    SharedPreferences.Editor e = prefs().edit();
    cambio.accept(e);
    e.commit();
    Geocercas.avisar(app, 101);
    assertNull(caso, aviso(101));
    // The reset must cover every key any case sets, or a later case would be silenced by an
    // earlier one and pass for the wrong reason.
    prefs().edit().putBoolean("activo", true).remove("ocupadoHasta").remove("ultimoAviso")
        .remove("aviso:101").remove("silencio:101").commit();
  }

  @Test
  public void avisarCallaApagadoOcupadoDeNocheSinPermisoSilenciadaOMuyPronto() throws Exception {
    activar(LAT, LON);
    long ahora = System.currentTimeMillis();
    callado("apagado", e -> e.putBoolean("activo", false));
    callado("ocupado", e -> e.putLong("ocupadoHasta", ahora + MIN));
    // Each pair of times brackets a threshold: 14 and 16 minutes around the 15-minute gap after
    // any notification, 59 and 61 around the 60-minute gap for the same stop.
    callado("15 min desde cualquier aviso", e -> e.putLong("ultimoAviso", ahora - 14 * MIN));
    callado("60 min desde el de esta parada", e -> e.putLong("aviso:101", ahora - 59 * MIN));
    callado("parada silenciada", e -> e.putLong("silencio:101", ahora + MIN));
    // At 4 local, before 5, avisar must stay quiet; the hour goes back to 12 before the next case.
    horaLocal(4);
    callado("antes de las 5", e -> {});
    horaLocal(12);
    // Only POST_NOTIFICATIONS is revoked, so this case is silenced by the missing permission
    // alone.
    shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    callado("sin permiso de avisos", e -> {});
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // Past both gaps and with the permission back, the same stop now notifies, showing the resets
    // in callado left nothing blocking.
    prefs().edit().putLong("ultimoAviso", ahora - 16 * MIN).putLong("aviso:101", ahora - 61 * MIN).commit();
    Geocercas.avisar(app, 101);
    assertNotNull(aviso(101));
  }

  void dijoNo(Intent intent) {
    // Addressed explicitly to AccionReceiver and idled so its onReceive runs before the asserts.
    app.sendBroadcast(intent.setClass(app, AccionReceiver.class));
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void unSegundoNoEnCatorceDiasSilenciaLaParadaCatorceDias() {
    long ahora = System.currentTimeMillis();
    // A previous No 15 days ago is outside the 14-day window, so the first No only records its
    // time; the second, now within 14 days, silences stop 101 for 14 days.
    prefs().edit().putLong("no:101", ahora - 15 * DIA).commit();
    dijoNo(new Intent().putExtra("parada", 101));
    assertTrue(prefs().getLong("no:101", 0) >= ahora);
    assertEquals(0, prefs().getLong("silencio:101", 0));
    dijoNo(new Intent().putExtra("parada", 101));
    assertTrue(prefs().getLong("silencio:101", 0) >= ahora + 14 * DIA);
  }

  @Test
  public void unaRespuestaQueNoEs200GuardaLasParadasDeAntes() throws Exception {
    activar(LAT, LON);
    long actualizado = prefs().getLong("actualizado", 0);
    // From Cabildo and Juramento a working fetch would bring other stops; the failed one must
    // leave actualizado and the Corrientes geofences as they were.
    ubicacion(-34.56220, -58.45630);
    llamar("activar", "{\"api\":\"" + api + "/api/paradas?x\"}"); // pide .../api/paradas?x/api/paradas?en=… : 400
    refrescado();
    assertEquals(actualizado, prefs().getLong("actualizado", 0));
    assertEquals(List.of("p:101", "p:104", "p:102", "p:103", "zona"), geocercas());
  }

  void refrescado() throws InterruptedException {
    CountDownLatch fin = new CountDownLatch(1);
    // Fails if refrescar has not called its completion callback within 10 seconds.
    Geocercas.refrescar(app, fin::countDown);
    assertTrue(fin.await(10, TimeUnit.SECONDS));
  }

  int enviados() {
    // Counts every broadcast sent so far; GeofencingClient delivers each transition through its
    // PendingIntent, so one transition adds one.
    return shadowOf(app).getBroadcastIntents().size();
  }

  @Test
  public void laZonaEsEl80PorCientoDeLaParadaMasLejanaYAlMenos300m() throws Exception {
    // Turns metres into degrees of latitude: 900 m stays inside the 921 m zone and 950 m falls
    // outside.
    double grado = 111_195; // metros por grado de latitud
    activar(LAT, LON); // la más lejana, a 1 151 m: zona de 921 m
    int antes = enviados();
    // 900 m north is inside the zone and away from every stop, so no transition fires.
    pasarPor(LAT + 900 / grado, LON);
    assertEquals(antes, enviados());
    // The new fix, far from every stop, is where the refresh after the exit searches.
    ubicacion(-34.70, -58.60);
    pasarPor(LAT + 950 / grado, LON);
    esperar(() -> geocercas().equals(List.of("zona"))); // lejos de toda parada: ninguna
    assertEquals("[]", prefs().getString("paradas", null));
    antes = enviados();
    // With no stops the 300 m minimum sets the zone: 250 m out fires nothing, 350 m out fires the
    // exit.
    pasarPor(-34.70 + 250 / grado, -58.60);
    assertEquals(antes, enviados());
    pasarPor(-34.70 + 350 / grado, -58.60);
    assertEquals(antes + 1, enviados());
  }

  @Test
  public void sinUbicacionActivarTerminaYSinSegundoPlanoNoRegistra() throws Exception {
    abrir(null);
    PluginCall c = llamar("activar", "{\"api\":\"" + api + "\"}");
    // Denying the location prompt ends activar after that single prompt.
    assertEquals(1, responder(c, false).size());
    // The regex drops everything from segundoPlano on, closing brace included, so only activo and
    // ubicacion are compared.
    assertEquals("{\"activo\":true,\"ubicacion\":false", c.getResult().toString().replaceAll(",\"segundoPlano.*", ""));
    ubicacion(LAT, LON);
    c = llamar("activar", "{}");
    assertEquals(3, responder(c, true, false, false).size()); // negar los avisos no corta: sigue al segundo plano
    refrescado();
    // With background location denied, no geofence is registered even after a refresh.
    assertTrue(geocercas().isEmpty());
  }

  @Test
  public void probarAvisoFueraDeLaVersionDePruebaRechaza() throws Exception {
    activar(LAT, LON);
    // The app is not marked debuggable here, unlike the TrabajosTest case that sets
    // FLAG_DEBUGGABLE, so the call is rejected and nothing is posted.
    assertEquals("solo en la versión de prueba", llamar("probarAviso", "{\"parada\":101}").getErrorMessage());
    assertNull(aviso(101));
  }

  @Test
  public void recordarYElNoSinDatosNoGuardanNada() throws Exception {
    // Nothing is activated first, so the prefs start empty and any key written by these calls
    // fails the final assert.
    abrir(null);
    llamar("recordar", "{\"parada\":101}");
    llamar("recordar", "{\"linea\":{\"id\":3,\"numero\":\"152\"}}");
    dijoNo(new Intent());
    assertTrue(prefs().getAll().isEmpty());
  }
}
