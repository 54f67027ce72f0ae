package com.bradato.model.request;

import com.bradato.model.query.Query;

import java.util.Objects;

/**
 * A bucket of the documents that match a filter query.
 */
public class FilterBasedBucket extends FacetBucket {
  private static final long serialVersionUID = -1030475391577350386L;

  private final Query<NumericBucket> filter;
  private final int ordinal;

  /**
   * @param filter the filter, or null
   * @param ordinal the position of the filter in its request, or -1
   */
  public FilterBasedBucket(String field, String label, Query<NumericBucket> filter, long count, int ordinal) {
    super(field, label, count);
    this.filter = filter;
    this.ordinal = ordinal;
  }

  /**
   * A bucket of no particular field and without ordinal.
   */
  public FilterBasedBucket(String label, Query<NumericBucket> filter, long count) {
    this(null, label, filter, count, -1);
  }

  /**
   * @return the filter, or null
   */
  public Query<NumericBucket> getQueryFilter() {
    return filter;
  }

  public int getOrdinal() {
    return ordinal;
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) {
      return false;
    }
    FilterBasedBucket other = (FilterBasedBucket) o;
    return Objects.equals(filter, other.filter) && ordinal == other.ordinal;
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), filter, ordinal);
  }
}
