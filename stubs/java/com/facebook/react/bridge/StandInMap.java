// A plain stand-in for React Native's WritableNativeMap / ReadableNativeMap (the RN runtime cannot run on a JVM).
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A JS object kept in Java. Numbers are stored as JS numbers (Double), so putInt then toHashMap
 * gives a Double; toString is the object's JSON text.
 */
public final class StandInMap implements WritableMap {
  private final Map<String, Object> values = new LinkedHashMap<>();

  /** A JS object as the host hands it to Java: nested maps and lists become maps and arrays. */
  public static StandInMap fromJs(Map<?, ?> jsObject) {
    // React Native's maps have no such method; keys go through String.valueOf and every Number
    // becomes a Double.
    StandInMap map = new StandInMap();
    for (Map.Entry<?, ?> entry : jsObject.entrySet()) {
      map.values.put(String.valueOf(entry.getKey()), fromJsValue(entry.getValue()));
    }
    return map;
  }

  static Object fromJsValue(Object value) {
    if (value == null || value instanceof Boolean || value instanceof String) {
      return value;
    }
    if (value instanceof Number) {
      return ((Number) value).doubleValue();
    }
    if (value instanceof Map) {
      return fromJs((Map<?, ?>) value);
    }
    if (value instanceof List) {
      return StandInArray.fromJs((List<?>) value);
    }
    if (value instanceof ReadableMap || value instanceof StandInArray) {
      return value;
    }
    throw new IllegalArgumentException("Not a JS value: " + value.getClass().getName());
  }

  private Object get(String name) {
    if (!values.containsKey(name)) {
      // A missing key gives IllegalArgumentException here, where React Native throws its
      // NoSuchKeyException.
      throw new IllegalArgumentException("No such key: " + name);
    }
    return values.get(name);
  }

  private Number getNumber(String name) {
    Object value = get(name);
    if (!(value instanceof Number)) {
      // A value of the wrong type gives ClassCastException here, where React Native's native map
      // throws its UnexpectedNativeTypeException.
      throw new ClassCastException("Value for " + name + " is not a number: " + value);
    }
    return (Number) value;
  }

  @Override
  public int getInt(String name) {
    return (int) getNumber(name).doubleValue();
  }

  @Override
  public double getDouble(String name) {
    return getNumber(name).doubleValue();
  }

  @Override
  public String getString(String name) {
    Object value = get(name);
    if (value != null && !(value instanceof String)) {
      throw new ClassCastException("Value for " + name + " is not a string: " + value);
    }
    return (String) value;
  }

  @Override
  public HashMap<String, Object> toHashMap() {
    HashMap<String, Object> copy = new HashMap<>();
    for (Map.Entry<String, Object> entry : values.entrySet()) {
      copy.put(entry.getKey(), toJava(entry.getValue()));
    }
    return copy;
  }

  static Object toJava(Object value) {
    if (value instanceof ReadableMap) {
      return ((ReadableMap) value).toHashMap();
    }
    if (value instanceof StandInArray) {
      return ((StandInArray) value).toArrayList();
    }
    return value;
  }

  @Override
  public void putString(String key, String value) {
    values.put(key, value);
  }

  @Override
  public void putInt(String key, int value) {
    values.put(key, (double) value);
  }

  @Override
  public void putDouble(String key, double value) {
    values.put(key, value);
  }

  @Override
  public void putBoolean(String key, boolean value) {
    values.put(key, value);
  }

  @Override
  public void putMap(String key, ReadableMap value) {
    // The map object itself is kept, so later puts to it still show here; React Native's
    // WritableNativeMap consumes the map passed in, and it must not be reused.
    values.put(key, value);
  }

  @Override
  public String toString() {
    StringBuilder json = new StringBuilder();
    writeJson(json, this);
    return json.toString();
  }

  static void writeJson(StringBuilder json, Object value) {
    if (value == null) {
      json.append("null");
    } else if (value instanceof Boolean) {
      json.append(value);
    } else if (value instanceof Number) {
      double d = ((Number) value).doubleValue();
      if (Double.isNaN(d) || Double.isInfinite(d)) {
        json.append("null");
      } else if (d == Math.rint(d) && Math.abs(d) < 1e15) {
        json.append((long) d);
      } else {
        json.append(d);
      }
    } else if (value instanceof StandInMap) {
      json.append('{');
      String separator = "";
      for (Map.Entry<String, Object> entry : ((StandInMap) value).values.entrySet()) {
        json.append(separator);
        writeString(json, entry.getKey());
        json.append(':');
        writeJson(json, entry.getValue());
        separator = ",";
      }
      json.append('}');
    } else if (value instanceof StandInArray) {
      json.append('[');
      String separator = "";
      for (Object item : ((StandInArray) value).items()) {
        json.append(separator);
        writeJson(json, item);
        separator = ",";
      }
      json.append(']');
    } else if (value instanceof ReadableMap) {
      writeJson(json, fromJs(((ReadableMap) value).toHashMap()));
    } else {
      writeString(json, value.toString());
    }
  }

  private static void writeString(StringBuilder json, String text) {
    json.append('"');
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '"': json.append("\\\""); break;
        case '\\': json.append("\\\\"); break;
        case '\n': json.append("\\n"); break;
        case '\r': json.append("\\r"); break;
        case '\t': json.append("\\t"); break;
        default:
          if (c < 0x20) {
            json.append(String.format("\\u%04x", (int) c));
          } else {
            json.append(c);
          }
      }
    }
    json.append('"');
  }
}
