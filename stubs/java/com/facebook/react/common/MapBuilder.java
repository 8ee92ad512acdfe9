// A plain stand-in for React Native's MapBuilder (the RN runtime cannot run on a JVM).
package com.facebook.react.common;

import java.util.HashMap;
import java.util.Map;

/** Small helpers to build the constant maps that view managers export. */
public final class MapBuilder {
  private MapBuilder() {
  }

  /**
   * This is the only form here, with one pair; React Native's MapBuilder.of also takes several
   * key-value pairs.
   */
  public static <K, V> Map<K, V> of(K key, V value) {
    Map<K, V> map = new HashMap<>();
    map.put(key, value);
    return map;
  }

  public static <K, V> Builder<K, V> builder() {
    return new Builder<>();
  }

  public static final class Builder<K, V> {
    private Map<K, V> map = new HashMap<>();

    private Builder() {
    }

    public Builder<K, V> put(K key, V value) {
      if (map == null) {
        throw new IllegalStateException("Builder already built");
      }
      map.put(key, value);
      return this;
    }

    public Map<K, V> build() {
      if (map == null) {
        throw new IllegalStateException("Builder already built");
      }
      Map<K, V> built = map;
      map = null;
      return built;
    }
  }
}
