package com.bradato.model.geometry;

import java.util.Locale;

/**
 * The units a distance is given in. The external form is the lower-case name, e.g. "kilometers",
 * as written by {@link #toString()} and read by {@link #fromExternal(String)}.
 */
public enum DistanceUnits {
  KILOMETERS,
  MILES;

  @Override
  public String toString() {
    return name().toLowerCase(Locale.ROOT);
  }

  /**
   * The units named by the text, in any letter case.
   *
   * @throws IllegalArgumentException for an unknown name
   */
  public static DistanceUnits fromExternal(String value) {
    return valueOf(value.trim().toUpperCase(Locale.ROOT));
  }
}
