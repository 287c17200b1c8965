// Stand-in for Capacitor's JSObject: a JSONObject whose put throws no checked exception.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
  public JSObject() {}

  public JSObject(String json) throws JSONException {
    super(json);
  }

  @Override
  public JSObject put(String key, boolean value) {
    return put(key, (Object) value);
  }

  @Override
  public JSObject put(String key, int value) {
    return put(key, (Object) value);
  }

  @Override
  public JSObject put(String key, long value) {
    return put(key, (Object) value);
  }

  @Override
  public JSObject put(String key, Object value) {
    try {
      super.put(key, value);
    } catch (JSONException ignored) {
    }
    return this;
  }

  public JSObject getJSObject(String name) throws JSONException {
    Object v = opt(name);
    return v instanceof JSONObject ? new JSObject(v.toString()) : null;
  }

  public Integer getInteger(String key, Integer defaultValue) {
    Object v = opt(key);
    // Only Integer values count; Capacitor's version uses getInt, which also converts numeric
    // strings and other numbers.
    return v instanceof Integer ? (Integer) v : defaultValue;
  }
}
