/*
 * Connects the Capacitor web layer to Geocercas. activar stores the flag and server URL, then
 * pedir and respondio go through the location, notification and background permission prompts
 * before the first refresh. Other methods write the preference keys that Geocercas.avisar reads
 * (busy window, favourite line, cooldowns). A tap on a stop notification reaches the activity as
 * Intent extras, which are forwarded as a "parada" event.
 */
package ar.pelmenex.app;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import org.json.JSONArray;
import org.json.JSONException;

/** Puente al JS: permisos, estado y avisos de geocercas. */
@CapacitorPlugin(
    name = "Paradas",
    permissions = {
      @Permission(
          alias = "ubicacion",
          strings = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}),
      @Permission(alias = "segundoPlano", strings = {Manifest.permission.ACCESS_BACKGROUND_LOCATION}),
      @Permission(alias = "avisos", strings = {Manifest.permission.POST_NOTIFICATIONS})
    })
public class ParadasPlugin extends Plugin {

  @Override
  public void load() {
    // Covers a cold start, when the app is launched by tapping the notification.
    revisarIntent(getActivity().getIntent());
  }

  @Override
  protected void handleOnNewIntent(Intent intent) {
    super.handleOnNewIntent(intent); // el extra puede haber cambiado (tap en otra parada)
    revisarIntent(intent);
  }

  /** Tap en el aviso: entrega parada (y línea recordada) al web. */
  private void revisarIntent(Intent intent) {
    if (intent == null || intent.getStringExtra("viene_parada") == null) return;
    try {
      JSObject d = new JSObject();
      d.put("parada", new JSObject(intent.getStringExtra("viene_parada")));
      if (intent.getStringExtra("viene_linea") != null)
        d.put("linea", new JSObject(intent.getStringExtra("viene_linea")));
      // Removing the extras keeps the same intent from being delivered to the web layer a second
      // time.
      intent.removeExtra("viene_parada");
      intent.removeExtra("viene_linea");
      // abrir la app = "sí": la notificación sale de la barra
      NotificationManagerCompat.from(getContext()).cancel(d.getJSObject("parada").getInteger("id", -1));
      // The event is kept until a JS listener consumes it, since on a cold start the page may not
      // be listening yet.
      notifyListeners("parada", d, true);
    } catch (JSONException ignored) {}
  }

  private SharedPreferences prefs() {
    return Geocercas.prefs(getContext());
  }

  // ---- activación ---------------------------------------------------------

  @PluginMethod
  public void activar(PluginCall call) {
    SharedPreferences.Editor e = prefs().edit().putBoolean("activo", true);
    if (call.getString("api") != null) e.putString("api", call.getString("api"));
    e.apply();
    pedir(call);
  }

  // Each prompt returns through respondio, which calls pedir again. The "_avisos" and "_fondo"
  // markers in the call data stop a denied permission from being asked again, so each call prompts
  // at most once per permission.
  private void pedir(PluginCall call) {
    if (getPermissionState("ubicacion") != PermissionState.GRANTED) {
      requestPermissionForAlias("ubicacion", call, "respondio");
      return;
    }
    // Android 13+: permiso de avisos, se pide una sola vez por llamada
    if (Build.VERSION.SDK_INT >= 33
        && getPermissionState("avisos") != PermissionState.GRANTED
        && !call.getData().optBoolean("_avisos")) {
      call.getData().put("_avisos", true);
      requestPermissionForAlias("avisos", call, "respondio");
      return;
    }
    if (Build.VERSION.SDK_INT >= 29
        && getPermissionState("segundoPlano") != PermissionState.GRANTED
        && !call.getData().optBoolean("_fondo")) {
      call.getData().put("_fondo", true);
      requestPermissionForAlias("segundoPlano", call, "respondio");
      return;
    }
    // The refresh runs with no callback while the call resolves at once, so the returned "paradas"
    // count and "actualizado" time can still be from before it.
    Geocercas.refrescar(getContext(), null);
    call.resolve(estadoActual());
  }

  @PermissionCallback
  private void respondio(PluginCall call) {
    if (getPermissionState("ubicacion") != PermissionState.GRANTED) {
      call.resolve(estadoActual()); // rechazó la ubicación: no hay nada que registrar
      return;
    }
    pedir(call);
  }

  @PluginMethod
  public void desactivar(PluginCall call) {
    prefs().edit().putBoolean("activo", false).apply();
    // The flag is cleared first; refrescar also checks it, so a refresh that starts later does
    // nothing.
    Geocercas.quitar(getContext());
    call.resolve(estadoActual());
  }

  @PluginMethod
  public void estado(PluginCall call) {
    call.resolve(estadoActual());
  }

  @PluginMethod
  public void ocupado(PluginCall call) {
    // A missing "valor" counts as false and clears the busy window; true sets it for 3 h =
    // 10,800,000 ms.
    boolean activo = Boolean.TRUE.equals(call.getBoolean("valor", false));
    prefs()
        .edit()
        .putLong("ocupadoHasta", activo ? System.currentTimeMillis() + 3 * 60 * 60 * 1000L : 0)
        .apply();
    call.resolve();
  }

  @PluginMethod
  public void recordar(PluginCall call) { // {parada, linea}: línea favorita de esa parada
    // Stored as a JSON string under "favorita:<id>"; avisar reads its "numero" for the direct
    // button.
    Integer parada = call.getInt("parada");
    JSObject linea = call.getObject("linea");
    if (parada != null && linea != null)
      prefs().edit().putString("favorita:" + parada, linea.toString()).apply();
    call.resolve();
  }

  @PluginMethod
  public void contar(PluginCall call) { // detección de viaje: "¿Viene?" en la barra
    Geocercas.contar(getContext(), call.getString("texto", ""));
    call.resolve();
  }

  /**
   * Solo en la versión debuggable: muestra el "¿Estás esperando el colectivo?" de
   * una parada sin esperar. Quita el tope global y el de esa parada.
   */
  @PluginMethod
  public void probarAviso(PluginCall call) {
    if ((getContext().getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
      call.reject("solo en la versión de prueba");
      return;
    }
    // Only the global and per-stop cooldowns are cleared. Silence, the busy window and the hour
    // check still apply, and a missing stop id becomes 0.
    prefs().edit().remove("ultimoAviso").remove("aviso:" + call.getInt("parada", 0)).apply();
    Geocercas.avisar(getContext(), call.getInt("parada", 0));
    call.resolve();
  }

  /** Pantalla de ajustes de la app. */
  @PluginMethod
  public void abrirAjustes(PluginCall call) {
    Intent i =
        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getContext().getPackageName(), null));
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    getContext().startActivity(i);
    call.resolve();
  }

  // Permissions that do not exist as separate ones on the running API level are reported as
  // granted. The stop count comes from the cached list, with 0 if it does not parse.
  private JSObject estadoActual() {
    SharedPreferences p = prefs();
    JSObject o = new JSObject();
    o.put("activo", p.getBoolean("activo", false));
    o.put("ubicacion", getPermissionState("ubicacion") == PermissionState.GRANTED);
    o.put("segundoPlano", Build.VERSION.SDK_INT < 29 || getPermissionState("segundoPlano") == PermissionState.GRANTED);
    o.put("avisos", Build.VERSION.SDK_INT < 33 || getPermissionState("avisos") == PermissionState.GRANTED);
    int n = 0;
    try { n = new JSONArray(p.getString("paradas", "[]")).length(); } catch (JSONException ignored) {}
    o.put("paradas", n);
    o.put("actualizado", p.getLong("actualizado", 0));
    return o;
  }
}
