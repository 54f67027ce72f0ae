package com.bradato.model.request.facet;

import com.bradato.model.request.FacetBucket;

import java.util.Objects;
import java.util.TimeZone;

/**
 * A bucket of a date facet: the documents of the interval that starts at a point in time.
 */
public class DateBucket extends FacetBucket {
  private static final long serialVersionUID = 5905120839624342760L;

  private final TimeZone timeZone;
  private final long time;

  /**
   * @param timeZone the zone the interval was computed in, or null
   * @param time the start of the interval, in milliseconds since 1970
   */
  public DateBucket(String field, TimeZone timeZone, long time, long count) {
    super(field, null, count);
    this.timeZone = timeZone;
    this.time = time;
  }

  public long getTime() {
    return time;
  }

  public TimeZone getTimeZone() {
    return timeZone;
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) {
      return false;
    }
    DateBucket other = (DateBucket) o;
    return time == other.time && Objects.equals(timeZone, other.timeZone);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), time, timeZone);
  }
}
