/*
 * Runs each user-facing feature end to end through MainActivity, the Paradas plugin and Geocercas
 * as the app wires them, with the geofencing and location classes under stubs playing the device.
 * Most tests activate at the Corrientes stop, report a position, and then check the geofences, the
 * notification or the event the web listener receives. Notifications for stops use the stop id
 * (101), while the trip notification from contar uses 7.
 */
package ar.pelmenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.List;

import org.junit.Test;

/** Un test por trabajo de ../shared/design.md, por las clases de la app como la app las une. */
public class TrabajosTest extends Escenario {
  @Test
  public void abrirLaAppCargaElPluginSinEntregarParada() throws Exception {
    abrir(null);
    assertNotNull(llamar("estado", "{}").getResult());
    // Opening without a notification leaves no parada event waiting, so the new listener has no
    // result.
    assertNull(llamar("addListener", "{\"eventName\":\"parada\"}").getResult());
  }

  @Test
  public void abrirDesdeElAvisoEntregaLaParadaAunqueElWebEscucheDespues() throws Exception {
    activar(LAT, LON);
    pasarPor(LAT, LON);
    // Tapping the body (index -1) gives the intent of the activity it starts, used to open a fresh
    // one; the listener is added only afterwards, so the event has to be kept until someone
    // listens.
    Intent abierta = tocar(aviso(101), -1);
    abrir(abierta);
    JSObject ev = llamar("addListener", "{\"eventName\":\"parada\"}").getResult();
    assertEquals(101, ev.getJSONObject("parada").getInt("id"));
    // After delivery the viene_parada extra must be gone from the intent and notification 101
    // cancelled.
    assertFalse(actividad.getIntent().hasExtra("viene_parada"));
    assertNull(aviso(101));
  }

  @Test
  public void activarPideLosPermisosYRegistraLasParadasCercanas() throws Exception {
    ubicacion(LAT, LON);
    abrir(null);
    PluginCall c = llamar("activar", "{\"api\":\"" + api + "\"}");
    // Prompt order: the location pair first, then notifications, then background location on its
    // own.
    assertEquals(
        List.of("ACCESS_COARSE_LOCATION,ACCESS_FINE_LOCATION", "POST_NOTIFICATIONS", "ACCESS_BACKGROUND_LOCATION"),
        responder(c));
    // Everything from paradas on is cut, since the stop count is checked separately below.
    assertEquals("{\"activo\":true,\"ubicacion\":true,\"segundoPlano\":true,\"avisos\":true",
        c.getResult().toString().replaceAll(",\"paradas.*", ""));
    esperar(() -> geocercas().size() == 5);
    // Four stops plus zona, in registration order, which does not follow the stop numbers.
    assertEquals(List.of("p:101", "p:104", "p:102", "p:103", "zona"), geocercas());
    assertEquals(4, llamar("estado", "{}").getResult().getInt("paradas"));
  }

  @Test
  public void desactivarQuitaLasGeocercasYGuardaLasParadas() throws Exception {
    activar(LAT, LON);
    JSObject estado = llamar("desactivar", "{}").getResult();
    assertFalse(estado.getBoolean("activo"));
    assertEquals(4, estado.getInt("paradas"));
    assertTrue(geocercas().isEmpty());
  }

  @Test
  public void estadoDiceQuePermisosHay() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    abrir(null);
    // An exact string compare, relying on JSONObject keeping keys in insertion order, as Android's
    // implementation does.
    assertEquals(
        "{\"activo\":false,\"ubicacion\":true,\"segundoPlano\":false,\"avisos\":false,\"paradas\":0,\"actualizado\":0}",
        llamar("estado", "{}").getResult().toString());
  }

  @Test
  public void ocupadoCallaLosAvisosHastaQueSeLoQuite() throws Exception {
    activar(LAT, LON);
    llamar("ocupado", "{\"valor\":true}");
    // Each reported position inside stop 101 sends DWELL again, so the second pass at the same
    // place is enough to retest.
    pasarPor(LAT, LON);
    assertNull(aviso(101));
    // With no valor, ocupado turns off, as the notification after the next pass shows.
    llamar("ocupado", "{}");
    pasarPor(LAT, LON);
    assertNotNull(aviso(101));
  }

  @Test
  public void recordarOfreceEsaLineaYLaEntregaAlTocarla() throws Exception {
    activar(LAT, LON);
    llamar("recordar", "{\"parada\":101,\"linea\":{\"id\":3,\"numero\":\"152\"}}");
    pasarPor(LAT, LON);
    Notification n = aviso(101);
    // A remembered line puts its own action first, then Otra and No, in place of Sí.
    assertEquals(List.of("Espero el 152", "Otra", "No"), acciones(n));
    // Action 0's intent goes to the running activity through onNewIntent, so the plugin gets it
    // without a new activity.
    control.newIntent(tocar(n, 0));
    JSObject ev = llamar("addListener", "{\"eventName\":\"parada\"}").getResult();
    assertEquals("152", ev.getJSONObject("linea").getString("numero"));
    assertEquals(101, ev.getJSONObject("parada").getInt("id"));
  }

  @Test
  public void contarMuestraElAvisoDeViaje() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    abrir(null);
    llamar("contar", "{\"texto\":\"El 152 está a 3 paradas\"}");
    assertEquals("¿Viene?|El 152 está a 3 paradas", texto(aviso(7)));
  }

  @Test
  public void probarAvisoMuestraElAvisoAunqueRecienHayaAvisado() throws Exception {
    activar(LAT, LON);
    pasarPor(LAT, LON);
    // The pass has just notified stop 101, which would normally block another; cancelling clears
    // it so the assert below sees only what probarAviso posts.
    app.getSystemService(android.app.NotificationManager.class).cancelAll();
    // Marks the app debuggable, the condition under which probarAviso is allowed.
    app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    assertNotNull(llamar("probarAviso", "{\"parada\":101}").getResult());
    assertNotNull(aviso(101));
  }

  @Test
  public void abrirAjustesAbreLosDetallesDeLaApp() throws Exception {
    abrir(null);
    llamar("abrirAjustes", "{}");
    Intent i = shadowOf(app).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
    // The data URI names this app's package, so settings opens its details page.
    assertEquals("package:ar.pelmenex.app", i.getDataString());
  }

  @Test
  public void quietoEnUnaParadaLlegaSuAviso() throws Exception {
    activar(LAT, LON);
    pasarPor(LAT, LON);
    Notification n = aviso(101);
    // The text is the stop's name followed by the lines the server lists for stop 101.
    assertEquals("¿Estás esperando el colectivo?|Av. Corrientes y 9 de Julio: 60, 152, 7, 10, 17, 29…", texto(n));
    assertEquals(List.of("Sí", "No"), acciones(n));
    // Checked by resource name so the assert does not depend on generated resource ids.
    assertEquals("ic_stat_viene", app.getResources().getResourceEntryName(n.getSmallIcon().getResId()));
  }

  @Test
  public void alSalirDeLaZonaSeRegistranLasParadasDeAlli() throws Exception {
    activar(LAT, LON);
    ubicacion(-34.56220, -58.45630); // Cabildo y Juramento, 8 km
    pasarPor(-34.56220, -58.45630);
    // Leaving the zone triggers a refresh around the new fix, so this polls until only stop 201
    // and the new zone remain.
    esperar(() -> geocercas().equals(List.of("p:201", "zona")));
  }

  @Test
  public void noCierraElAvisoYLoAnota() throws Exception {
    activar(LAT, LON);
    pasarPor(LAT, LON);
    // Index 1 is the No action of a notification with no remembered line.
    tocar(aviso(101), 1);
    assertNull(aviso(101));
    assertTrue(Geocercas.prefs(app).contains("no:101"));
    // A first No is only recorded; silencing needs a second within 14 days, as ReglasTest checks.
    assertFalse(Geocercas.prefs(app).contains("silencio:101"));
  }
}
