package com.bradato.model;

import java.util.LinkedHashMap;

/**
 * A map of names to values of base types (strings, numbers, booleans, dates). It keeps the order
 * entries were put in and compares by value, like any {@link java.util.Map}.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public class BaseTypesMap<K, V> extends LinkedHashMap<K, V> {
  private static final long serialVersionUID = 3263574128601835917L;

  public BaseTypesMap() {
    super();
  }
}
