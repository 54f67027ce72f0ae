package com.bradato.model;

import java.util.Locale;

/**
 * The unit in which a time or a length of time is counted.
 */
public enum TimeResolution {
  MILLISECONDS,
  SECONDS,
  MINUTES,
  HOURS,
  DAYS;

  /**
   * Reads a resolution written by {@link #toString()}, in any case.
   * @param text the name of a resolution, or null
   * @return the resolution named, or this one (the default) when text is null
   * @throws IllegalArgumentException if text names no resolution
   */
  public TimeResolution parseTimeResolution(String text) {
    if (text == null) {
      return this;
    }
    return valueOf(text.trim().toUpperCase(Locale.ROOT));
  }
}
