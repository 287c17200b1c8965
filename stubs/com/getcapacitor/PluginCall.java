// Stand-in for Capacitor's PluginCall: the data of one call from the web side and its answer.
package com.getcapacitor;

import org.json.JSONException;

public class PluginCall {
  private final JSObject data;
  private JSObject result;
  private String errorMessage;

  PluginCall(JSObject data) {
    this.data = data;
  }

  public JSObject getData() {
    return data;
  }

  public String getString(String name) {
    return getString(name, null);
  }

  public String getString(String name, String defaultValue) {
    Object v = data.opt(name);
    return v instanceof String ? (String) v : defaultValue;
  }

  public Boolean getBoolean(String name, Boolean defaultValue) {
    Object v = data.opt(name);
    return v instanceof Boolean ? (Boolean) v : defaultValue;
  }

  public Integer getInt(String name) {
    return getInt(name, null);
  }

  public Integer getInt(String name, Integer defaultValue) {
    return data.getInteger(name, defaultValue);
  }

  public JSObject getObject(String name) {
    try {
      return data.getJSObject(name);
    } catch (JSONException e) {
      return null;
    }
  }

  public void resolve() {
    resolve(new JSObject());
  }

  /** A listener's call is resolved once for each event; the last answer is kept. */
  public void resolve(JSObject data) {
    result = data;
  }

  public void reject(String msg) {
    errorMessage = msg;
  }

  /** What the web side reads: the resolved data, or null. */
  public JSObject getResult() {
    return result;
  }

  /** What the web side reads: the rejection message, or null. */
  public String getErrorMessage() {
    return errorMessage;
  }
}
