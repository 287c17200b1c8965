// Stand-in for Capacitor's Plugin base class; only what this app calls, plus addListener for the web side.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Plugin {
  BridgeActivity activity;
  private final Map<String, List<PluginCall>> listeners = new HashMap<>();
  private final Map<String, List<JSObject>> retained = new HashMap<>();

  public void load() {}

  protected void handleOnNewIntent(Intent intent) {}

  public Activity getActivity() {
    return activity;
  }

  public Context getContext() {
    return activity;
  }

  private String[] permissionStrings(String alias) {
    for (Permission p : getClass().getAnnotation(CapacitorPlugin.class).permissions())
      if (p.alias().equals(alias)) return p.strings();
    throw new IllegalArgumentException("no permission alias " + alias);
  }

  /**
   * Unlike Capacitor, which can answer PROMPT for a permission not yet asked and null for an
   * unknown alias, this stub gives only GRANTED or DENIED and throws on an unknown alias.
   */
  public PermissionState getPermissionState(String alias) {
    for (String s : permissionStrings(alias))
      if (getContext().checkSelfPermission(s) != PackageManager.PERMISSION_GRANTED) return PermissionState.DENIED;
    return PermissionState.GRANTED;
  }

  protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
    activity.requestPluginPermissions(
        permissionStrings(alias), () -> BridgeActivity.invoke(this, callbackName, PermissionCallback.class, call));
  }

  protected void notifyListeners(String eventName, JSObject data, boolean retainUntilConsumed) {
    List<PluginCall> calls = listeners.get(eventName);
    if (calls != null) for (PluginCall c : calls) c.resolve(data);
    else if (retainUntilConsumed) retained.computeIfAbsent(eventName, k -> new ArrayList<>()).add(data);
  }

  @PluginMethod
  public void addListener(PluginCall call) {
    String eventName = call.getString("eventName");
    listeners.computeIfAbsent(eventName, k -> new ArrayList<>()).add(call);
    List<JSObject> kept = retained.remove(eventName);
    if (kept != null) for (JSObject data : kept) call.resolve(data);
  }
}
