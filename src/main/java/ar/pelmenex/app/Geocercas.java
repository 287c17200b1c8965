/*
 * Keeps native geofences around nearby bus stops and posts a notification when the user lingers at
 * one. refrescar checks the "activo" flag and location permission, then gets a location fix,
 * trying balanced accuracy first and then high accuracy. On a single background thread it fetches
 * the stops from the server, caches them in the "viene" preferences and replaces every geofence:
 * one dwell fence per stop plus an exit fence "zona" around the fix. A dwell event leads to
 * avisar, which reads that cache, applies cooldowns kept in the same preferences and builds a
 * notification whose actions reach MainActivity or AccionReceiver, which calls dijoNo. contar
 * posts a separate trip notification.
 */
package ar.pelmenex.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.Tasks;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Núcleo de paradas automáticas (Android). Registra las paradas cercanas como
 * geocercas nativas on-device; el SO despierta a la app al detectar que estás
 * quieto en una, y calculamos las opciones localmente desde lo que bajó
 * /api/paradas. Incluye reglas anti-spam para los avisos.
 */
public final class Geocercas {
  private Geocercas() {}

  private static final String TAG = "Viene";
  static final String PREFS = "viene";
  private static final String CANAL = "paradas";
  private static final float RADIO_PARADA = 50f; // metros
  /**
   * 150,000 ms is two and a half minutes of staying inside a stop's circle before the dwell
   * transition fires.
   */
  private static final int QUIETO_MS = 150_000; // demora de permanencia ("loitering")
  /**
   * One minute in milliseconds; the cooldowns below are written in multiples of it, for example 15
   * * MIN = 900,000 ms.
   */
  private static final long MIN = 60_000L;
  /**
   * A single worker runs registrations one at a time, so two refreshes never interleave their
   * remove and add steps. It also keeps the blocking network read and Tasks.await off the main
   * thread, where Tasks.await is not allowed.
   */
  private static final ExecutorService HILO = Executors.newSingleThreadExecutor();

  static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  static boolean tiene(Context c, String permiso) {
    return ContextCompat.checkSelfPermission(c, permiso) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Fine location is always required; background location is a separate permission only from API
   * 29, so it is checked only there.
   */
  static boolean puede(Context c) {
    return tiene(c, Manifest.permission.ACCESS_FINE_LOCATION)
        && (Build.VERSION.SDK_INT < 29
            || tiene(c, Manifest.permission.ACCESS_BACKGROUND_LOCATION));
  }

  /**
   * Request code 0 and the same target component give the same PendingIntent every time, so
   * removeGeofences with it also removes fences that earlier calls registered. It is mutable on
   * API 31+ because Play services adds the geofencing event extras to it.
   */
  private static PendingIntent intentGeocercas(Context c) {
    int flags = PendingIntent.FLAG_UPDATE_CURRENT;
    if (Build.VERSION.SDK_INT >= 31) flags |= PendingIntent.FLAG_MUTABLE;
    return PendingIntent.getBroadcast(c, 0, new Intent(c, GeocercasReceiver.class), flags);
  }

  /**
   * Callers from the plugin pass null as the completion callback; the receiver passes its finish
   * callback.
   */
  private static void listo(Runnable r) {
    if (r != null) r.run();
  }

  // ---- refresco: busca las paradas cercanas y registra las geocercas ----------

  static void refrescar(Context ctx, Runnable fin) {
    Context c = ctx.getApplicationContext();
    // The callback still runs when nothing is done, so a receiver using goAsync always gets
    // finished.
    if (!prefs(c).getBoolean("activo", false) || !puede(c)) {
      listo(fin);
      return;
    }
    ubicar(c, Priority.PRIORITY_BALANCED_POWER_ACCURACY, fin);
  }

  /**
   * A null fix at balanced priority is retried once at high accuracy, and a second null ends the
   * refresh. Each path (null, failure, or the worker's finally) calls fin once.
   */
  private static void ubicar(Context c, int prioridad, Runnable fin) {
    FusedLocationProviderClient cli = LocationServices.getFusedLocationProviderClient(c);
    cli.getCurrentLocation(prioridad, null)
        .addOnSuccessListener(
            loc -> {
              if (loc == null) {
                Log.i(TAG, "sin ubicación con prioridad " + prioridad);
                if (prioridad != Priority.PRIORITY_HIGH_ACCURACY)
                  ubicar(c, Priority.PRIORITY_HIGH_ACCURACY, fin);
                else listo(fin);
                return;
              }
              // Task listeners run on the main thread by default, so the blocking work is handed
              // to HILO; finally runs fin even when registration throws.
              HILO.execute(
                  () -> {
                    try {
                      registrar(c, loc.getLatitude(), loc.getLongitude());
                    } catch (Exception e) {
                      Log.w(TAG, "no se pudieron registrar las paradas", e);
                    } finally {
                      listo(fin);
                    }
                  });
            })
        .addOnFailureListener(e -> listo(fin));
  }

  /** Pide /api/paradas cerca y registra una geocerca por parada. Hilo de fondo. */
  private static void registrar(Context c, double lat, double lng) throws Exception {
    SharedPreferences p = prefs(c);
    // The base URL is the one activar stored; otherwise the built-in default is used.
    String api = p.getString("api", "https://api.example");

    // Locale.US keeps a dot as the decimal separator whatever the device language, giving for
    // example en=-34.60000,-58.38000.
    HttpURLConnection cx = (HttpURLConnection) new URL(api + "/api/paradas?en="
            + String.format(Locale.US, "%.5f,%.5f", lat, lng)).openConnection();
    cx.setConnectTimeout(10_000);
    cx.setReadTimeout(15_000);
    // A non-200 reply leaves both the cached stops and the existing geofences as they were.
    if (cx.getResponseCode() != 200) {
      cx.disconnect();
      return;
    }

    StringBuilder sb = new StringBuilder();
    try (BufferedReader br = new BufferedReader(
        new InputStreamReader(cx.getInputStream(), StandardCharsets.UTF_8))) {
      // readLine drops line breaks, which changes nothing for JSON because they are only
      // whitespace there.
      for (String l; (l = br.readLine()) != null; ) sb.append(l);
    } finally {
      cx.disconnect();
    }
    JSONArray paradas = new JSONObject(sb.toString()).getJSONArray("paradas");
    // The cache and the "actualizado" time are saved before the geofences, so avisar and
    // estadoActual see the new list even if registration fails afterwards.
    p.edit().putString("paradas", paradas.toString()).putLong("actualizado", System.currentTimeMillis()).apply();

    // Zona de al menos 300 m alrededor de donde estás ahora: al salir de ella
    // se vuelven a registrar las paradas cercanas.
    List<Geofence> geocercas = new ArrayList<>();
    double maxMetros = 300;
    // Stop fences are capped at 95, so with the zona fence at most 96 are sent, under the Play
    // services limit of 100 geofences per app.
    for (int i = 0; i < paradas.length() && i < 95; i++) {
      JSONObject par = paradas.getJSONObject(i);
      maxMetros = Math.max(maxMetros, par.optDouble("metros", 0));
      // The "p:<id>" request id is parsed back into the stop id by GeocercasReceiver.
      geocercas.add(
          new Geofence.Builder()
              .setRequestId("p:" + par.getInt("id"))
              .setCircularRegion(par.getDouble("lat"), par.getDouble("lon"), RADIO_PARADA)
              .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_DWELL)
              .setLoiteringDelay(QUIETO_MS)
              .setExpirationDuration(Geofence.NEVER_EXPIRE)
              .build());
    }
    // The zone radius is 80% of the largest "metros" value, with a floor of 300 m. If the farthest
    // stop has 500 it is 400 m; if it has 300, 240 is raised to 300.
    double zonaM = Math.max(300, maxMetros * 0.8);
    geocercas.add(
        new Geofence.Builder()
            .setRequestId("zona")
            .setCircularRegion(lat, lng, (float) zonaM)
            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
            .setExpirationDuration(Geofence.NEVER_EXPIRE)
            .build());

    // Only DWELL is an initial trigger, so already being inside the new zona circle does not fire
    // an exit.
    GeofencingRequest req =
        new GeofencingRequest.Builder()
            .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_DWELL) // si ya estás quieto en una parada
            .addGeofences(geocercas)
            .build();
    GeofencingClient gc = LocationServices.getGeofencingClient(c);
    PendingIntent pi = intentGeocercas(c);
    // Waiting for the removal before the add keeps fences from an old location from piling up. A
    // failed task makes await throw, and ubicar logs it.
    Tasks.await(gc.removeGeofences(pi));
    Tasks.await(gc.addGeofences(req, pi));
    Log.i(TAG, "zonas registradas: " + geocercas.size());
  }

  /**
   * Clears every fence registered through the shared PendingIntent; the cached stop list stays in
   * preferences.
   */
  static void quitar(Context c) {
    LocationServices.getGeofencingClient(c.getApplicationContext())
        .removeGeofences(intentGeocercas(c.getApplicationContext()));
  }

  // ---- aviso en la parada --------------------------------------------------

  private static JSONObject parada(SharedPreferences p, int id) {
    // Linear search of the cached list. A parse error or a missing id returns null, and avisar
    // then posts nothing.
    try {
      JSONArray arr = new JSONArray(p.getString("paradas", "[]"));
      for (int i = 0; i < arr.length(); i++)
        if (arr.getJSONObject(i).getInt("id") == id) return arr.getJSONObject(i);
    } catch (Exception ignored) {}
    return null;
  }

  static void avisar(Context ctx, int parada) {
    Context c = ctx.getApplicationContext();
    SharedPreferences p = prefs(c);
    long ahora = System.currentTimeMillis();
    int hora = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    // Gates in order: feature on; outside the busy window set by ParadasPlugin.ocupado; hour 5 or
    // later (0–4 are blocked); 15 min since any notice; 60 min since a notice for this stop; not
    // silenced by dijoNo; notification permission on API 33+. For example, after a notice for stop
    // A at 8:00, stop B at 8:10 is blocked by the global gap, and stop A at 8:50 is blocked by its
    // own gap.
    if (!p.getBoolean("activo", false)
        || ahora < p.getLong("ocupadoHasta", 0)
        || hora < 5
        || ahora - p.getLong("ultimoAviso", 0) < 15 * MIN
        || ahora - p.getLong("aviso:" + parada, 0) < 60 * MIN
        || ahora < p.getLong("silencio:" + parada, 0)
        || (Build.VERSION.SDK_INT >= 33 && !tiene(c, Manifest.permission.POST_NOTIFICATIONS)))
      return;
    JSONObject par = parada(p, parada);
    if (par == null) return;

    try {
      // pares [id, "número"]; se muestra cada número una sola vez
      LinkedHashSet<String> nums = new LinkedHashSet<>();
      JSONArray ls = par.getJSONArray("lineas");
      // Index 1 of each pair is the line number. [[1,"60"],[2,"60"],[3,"152"]] yields "60, 152" in
      // first-seen order.
      for (int i = 0; i < ls.length(); i++) nums.add(ls.getJSONArray(i).getString(1));
      List<String> lista = new ArrayList<>(nums);
      // With eight distinct numbers, the first six are joined and an ellipsis is appended.
      String opciones =
          par.getString("nombre")
              + ": "
              + String.join(", ", lista.subList(0, Math.min(6, lista.size())))
              + (lista.size() > 6 ? "…" : "");

      if (Build.VERSION.SDK_INT >= 26) {
        NotificationChannel ch =
            new NotificationChannel(CANAL, "Avisos en la parada", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Te pregunta si estás esperando el colectivo cuando te quedás en una parada");
        c.getSystemService(NotificationManager.class).createNotificationChannel(ch);
      }

      // "Sí" abre la app con la parada cargada (MainActivity la recibe por extra)
      Intent abrir = new Intent(c, MainActivity.class)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
          .putExtra("viene_parada", par.toString());
      // Using the stop id as the request code gives each stop its own PendingIntent, and
      // FLAG_UPDATE_CURRENT puts the latest stop JSON into it.
      PendingIntent piAbrir =
          PendingIntent.getActivity(c, parada, abrir, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      // The stop id travels as the "parada" extra to AccionReceiver, which passes it to dijoNo.
      PendingIntent piNo =
          PendingIntent.getBroadcast(
              c,
              parada,
              new Intent(c, AccionReceiver.class).putExtra("parada", parada),
              PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

      NotificationCompat.Builder nb =
          new NotificationCompat.Builder(c, CANAL)
              .setSmallIcon(R.drawable.ic_stat_viene)
              .setColor(0xFFFFB21A)
              .setContentTitle("¿Estás esperando el colectivo?")
              .setContentText(opciones)
              .setContentIntent(piAbrir)
              .setAutoCancel(true)
              .setPriority(NotificationCompat.PRIORITY_HIGH)
              .setTimeoutAfter(10 * MIN);
      // si recordaste la línea de la última vez, un botón directo
      String favJson = p.getString("favorita:" + parada, null);
      if (favJson != null) {
        JSONObject fav = new JSONObject(favJson);
        // Intent equality ignores extras, so reusing the stop id here would give back piAbrir and
        // overwrite its extras; the 1,000,000 offset keeps the two apart.
        Intent abrirLinea = new Intent(abrir).putExtra("viene_linea", favJson);
        nb.addAction(
            0,
            "Espero el " + fav.getString("numero"),
            PendingIntent.getActivity(
                c, 1_000_000 + parada, abrirLinea, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
      }
      // This button uses the same PendingIntent as tapping the notification body.
      nb.addAction(0, favJson != null ? "Otra" : "Sí", piAbrir);
      nb.addAction(0, "No", piNo);
      // The notification id is the stop id, which is what dijoNo and ParadasPlugin.revisarIntent
      // cancel.
      NotificationManagerCompat.from(c).notify(parada, nb.build());
      // The cooldown timestamps are written only after notify returns, so a caught exception does
      // not use up a cooldown.
      p.edit().putLong("ultimoAviso", ahora).putLong("aviso:" + parada, ahora).apply();
    } catch (SecurityException | JSONException e) {
      Log.w(TAG, "no se pudo avisar", e);
    }
  }

  /**
   * The fixed notification id 7 makes each trip message replace the previous one, on its own
   * "viaje" channel.
   */
  static void contar(Context ctx, String texto) {
    Context c = ctx.getApplicationContext();
    if (Build.VERSION.SDK_INT >= 33 && !tiene(c, Manifest.permission.POST_NOTIFICATIONS)) return;
    if (Build.VERSION.SDK_INT >= 26) {
      NotificationChannel ch =
          new NotificationChannel("viaje", "Tu viaje", NotificationManager.IMPORTANCE_DEFAULT);
      ch.setDescription("Cuando la app se da cuenta sola de que te subiste o te bajaste");
      c.getSystemService(NotificationManager.class).createNotificationChannel(ch);
    }
    // This intent has no "viene_parada" extra, so ParadasPlugin.revisarIntent ignores it.
    Intent abrir = new Intent(c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    try {
      NotificationManagerCompat.from(c)
          .notify(
              7,
              new NotificationCompat.Builder(c, "viaje")
                  .setSmallIcon(R.drawable.ic_stat_viene)
                  .setColor(0xFFFFB21A)
                  .setContentTitle("¿Viene?")
                  .setContentText(texto)
                  .setStyle(new NotificationCompat.BigTextStyle().bigText(texto))
                  .setAutoCancel(true)
                  .setContentIntent(
                      PendingIntent.getActivity(c, 7, abrir, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                  .build());
    } catch (SecurityException e) {
      Log.w(TAG, "no se pudo contar", e);
    }
  }

  /** Dijo "No": si ya había dicho que no en los últimos 14 días, silencia la parada 14 días. */
  static void dijoNo(Context c, int parada) {
    SharedPreferences p = prefs(c);
    long ahora = System.currentTimeMillis();
    long ultimoNo = p.getLong("no:" + parada, 0);
    // 14 × 24 × 60 minutes = 20,160 MIN = 1,209,600,000 ms.
    long catorceDias = 14 * 24 * 60 * MIN;
    SharedPreferences.Editor e = p.edit().putLong("no:" + parada, ahora);
    // A first "No" finds ultimoNo at 0, so only the time is stored. A second "No" within 14 days
    // also sets silence until now plus 14 days, which avisar checks.
    if (ahora - ultimoNo < catorceDias) e.putLong("silencio:" + parada, ahora + catorceDias);
    e.apply();
    // Removes the notification posted with the stop id as its id.
    NotificationManagerCompat.from(c).cancel(parada);
  }
}
