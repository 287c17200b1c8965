/*
 * Runs the whole flow once and prints what each step yields instead of asserting. It activates at
 * a chosen point, passes over the first stored stop, reads that stop's notification, taps Sí and
 * reads the event the web listener gets.
 */
package ar.pelmenex.app;

import android.app.Notification;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * El arranque (README): la app activada en -Dlat, -Dlon, quieta en la parada más cercana, toca
 * "Sí" en su aviso y el web recibe la parada. Fuera de la corrida de tests por defecto.
 */
public class Ejemplo extends Escenario {
  @Test
  public void ejemplo() throws Exception {
    // With no -Dlat or -Dlon the run uses Escenario's LAT and LON.
    double lat = Double.parseDouble(System.getProperty("lat", "" + LAT));
    double lon = Double.parseDouble(System.getProperty("lon", "" + LON));
    System.out.println("activar: " + activar(lat, lon).getResult());
    // The first stop saved under paradas after activation; if none was stored, getJSONObject(0)
    // throws and the run stops here.
    JSONObject parada = new JSONArray(Geocercas.prefs(app).getString("paradas", "[]")).getJSONObject(0);
    pasarPor(parada.getDouble("lat"), parada.getDouble("lon"));
    Notification n = aviso(parada.getInt("id"));
    System.out.println("aviso: " + texto(n) + " " + acciones(n));
    // If no action is titled Sí, indexOf gives -1 and tocar taps the notification body instead.
    control.newIntent(tocar(n, acciones(n).indexOf("Sí")));
    System.out.println("web, evento parada: " + llamar("addListener", "{\"eventName\":\"parada\"}").getResult());
  }
}
