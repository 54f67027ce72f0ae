package com.bradato.model.request;

/**
 * How the results that a join matched are rolled up into the documents they join to.
 */
public enum JoinRollupMode {
  DEFAULT;

  /**
   * The mode of the given name, in any case.
   *
   * @throws IllegalArgumentException if no mode has that name
   */
  public static JoinRollupMode fromExternal(String value) {
    return valueOf(value.toUpperCase());
  }
}
