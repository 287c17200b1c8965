// Stand-in for the app's backend: GET /api/paradas?en=LAT,LON answers the stops of a stops file
// (stubs/paradas/paradas.json) within 1 500 m of that position, nearest first, on loopback only.
package paradas;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ServidorParadas {
  private ServidorParadas() {}

  static final double RADIO_M = 1500;

  /** Puerto 0: uno libre (getAddress().getPort() dice cuál). */
  public static HttpServer iniciar(int puerto, Path archivo) throws IOException, JSONException {
    JSONArray todas = new JSONArray(Files.readString(archivo));
    HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
    s.createContext("/api/paradas", ex -> responder(ex, todas));
    s.start();
    return s;
  }

  private static void responder(HttpExchange ex, JSONArray todas) throws IOException {
    int codigo = 400;
    String cuerpo = "{\"error\":\"falta en=LAT,LON\"}";
    String[] en = parametro(ex.getRequestURI().getRawQuery(), "en").split(",", -1);
    try {
      if (en.length == 2) {
        cuerpo = cercanas(todas, Double.parseDouble(en[0]), Double.parseDouble(en[1])).toString();
        codigo = 200;
      }
    } catch (NumberFormatException | JSONException ignored) {
    }
    byte[] b = cuerpo.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    ex.sendResponseHeaders(codigo, b.length);
    try (OutputStream o = ex.getResponseBody()) {
      o.write(b);
    }
  }

  private static String parametro(String query, String nombre) {
    if (query != null)
      for (String par : query.split("&"))
        if (par.startsWith(nombre + "="))
          return URLDecoder.decode(par.substring(nombre.length() + 1), StandardCharsets.UTF_8);
    return "";
  }

  private static JSONObject cercanas(JSONArray todas, double lat, double lon) throws JSONException {
    List<JSONObject> lista = new ArrayList<>();
    for (int i = 0; i < todas.length(); i++) {
      JSONObject p = todas.getJSONObject(i);
      long m = Math.round(metros(lat, lon, p.getDouble("lat"), p.getDouble("lon")));
      if (m <= RADIO_M) lista.add(new JSONObject(p.toString()).put("metros", m));
    }
    lista.sort(Comparator.comparingLong(p -> p.optLong("metros")));
    return new JSONObject().put("paradas", new JSONArray(lista));
  }

  /** Haversine: distancia en metros sobre una esfera de 6 371 km. */
  static double metros(double lat1, double lon1, double lat2, double lon2) {
    double dLat = Math.toRadians(lat2 - lat1);
    double dLon = Math.toRadians(lon2 - lon1);
    double a = Math.pow(Math.sin(dLat / 2), 2)
        + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
    return 2 * 6_371_000 * Math.asin(Math.sqrt(a));
  }
}
