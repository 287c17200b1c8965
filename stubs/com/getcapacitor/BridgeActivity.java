// Stand-in for Capacitor's BridgeActivity (the host that loads plug-ins); only what this app calls.
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BridgeActivity extends Activity {
  private final List<Class<? extends Plugin>> registered = new ArrayList<>();
  private final Map<String, Plugin> plugins = new LinkedHashMap<>();
  private final Map<Integer, Runnable> pendingPermissions = new HashMap<>();
  private int lastRequestCode;

  public void registerPlugin(Class<? extends Plugin> plugin) {
    registered.add(plugin);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Capacitor loads plugins through a Bridge with a WebView; this stub has neither and only
    // builds each plugin, sets its activity and calls load().
    for (Class<? extends Plugin> c : registered) {
      try {
        Plugin p = c.getDeclaredConstructor().newInstance();
        p.activity = this;
        plugins.put(c.getAnnotation(CapacitorPlugin.class).name(), p);
        p.load();
      } catch (ReflectiveOperationException e) {
        throw new RuntimeException(e);
      }
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    for (Plugin p : plugins.values()) p.handleOnNewIntent(intent);
  }

  /** The web side: calls a plug-in's @PluginMethod by name with JSON data. */
  public PluginCall callPlugin(String pluginName, String methodName, JSObject data) {
    PluginCall call = new PluginCall(data);
    invoke(plugins.get(pluginName), methodName, PluginMethod.class, call);
    return call;
  }

  /** Asks Android; onAnswer runs when the answer comes. */
  void requestPluginPermissions(String[] permissions, Runnable onAnswer) {
    pendingPermissions.put(++lastRequestCode, onAnswer);
    requestPermissions(permissions, lastRequestCode);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    Runnable onAnswer = pendingPermissions.remove(requestCode);
    if (onAnswer != null) onAnswer.run();
  }

  static void invoke(Plugin plugin, String name, Class<? extends Annotation> mark, PluginCall call) {
    for (Class<?> c = plugin.getClass(); c != null; c = c.getSuperclass()) {
      for (Method m : c.getDeclaredMethods()) {
        if (!m.getName().equals(name) || !m.isAnnotationPresent(mark)) continue;
        try {
          m.setAccessible(true);
          m.invoke(plugin, call);
          return;
        } catch (InvocationTargetException e) {
          throw new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
          throw new RuntimeException(e);
        }
      }
    }
    throw new IllegalArgumentException("no method " + name);
  }
}
