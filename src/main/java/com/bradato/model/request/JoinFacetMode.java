package com.bradato.model.request;

/**
 * How facets are counted over the documents of a join.
 */
public enum JoinFacetMode {
  DEFAULT;

  /**
   * The mode of the given name, in any case.
   *
   * @throws IllegalArgumentException if no mode has that name
   */
  public static JoinFacetMode fromExternal(String value) {
    return valueOf(value.toUpperCase());
  }
}
