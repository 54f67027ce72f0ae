package com.bradato.model;

/**
 * The fields of a calendar date, used to take a part of a date and to count or add time in
 * calendar units.
 */
public enum CalendarField {
  YEAR,
  MONTH,
  WEEK,
  DAY,
  DAY_OF_WEEK,
  DAY_OF_YEAR,
  HOUR,
  MINUTE,
  SECOND,
  MILLISECOND
}
