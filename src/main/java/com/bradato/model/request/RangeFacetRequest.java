package com.bradato.model.request;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * A facet with one bucket for each of the given ranges.
 */
public class RangeFacetRequest extends FacetRequest implements Iterable<FacetRange> {
  private static final long serialVersionUID = 3637911236924771032L;

  private ArrayList<FacetRange> ranges = new ArrayList<>();

  public RangeFacetRequest(String field) {
    super(field);
  }

  public void add(FacetRange range) {
    ranges.add(range);
  }

  @Override
  public Iterator<FacetRange> iterator() {
    return ranges.iterator();
  }

  /**
   * A copy with its own list of ranges; the ranges, which do not change, are shared.
   */
  @SuppressWarnings("unchecked")
  @Override
  public RangeFacetRequest clone() {
    RangeFacetRequest clone = (RangeFacetRequest) super.clone();
    clone.ranges = (ArrayList<FacetRange>) ranges.clone();
    return clone;
  }

  @Override
  public boolean equals(Object o) {
    return super.equals(o) && ranges.equals(((RangeFacetRequest) o).ranges);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), ranges);
  }
}
