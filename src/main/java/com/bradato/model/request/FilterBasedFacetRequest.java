package com.bradato.model.request;

import com.bradato.model.query.Query;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A facet with one bucket for each labelled filter query.
 */
@SuppressWarnings("rawtypes")
public class FilterBasedFacetRequest extends FacetRequest implements Iterable<Map.Entry<String, Query>> {
  private static final long serialVersionUID = -8805271659569394003L;

  private LinkedHashMap<String, Query> filters = new LinkedHashMap<>();

  public FilterBasedFacetRequest(String field) {
    super(field);
  }

  /**
   * Adds a filter, replacing an earlier one of the same label.
   */
  public void add(String label, Query filter) {
    filters.put(label, filter);
  }

  /**
   * @return the labels and filters, in the order they were first added
   */
  @Override
  public Iterator<Map.Entry<String, Query>> iterator() {
    return filters.entrySet().iterator();
  }

  /**
   * A copy with copies of the filters.
   */
  @Override
  public FilterBasedFacetRequest clone() {
    FilterBasedFacetRequest clone = (FilterBasedFacetRequest) super.clone();
    clone.filters = new LinkedHashMap<>();
    for (Map.Entry<String, Query> entry : filters.entrySet()) {
      clone.filters.put(entry.getKey(), entry.getValue() != null ? entry.getValue().clone() : null);
    }
    return clone;
  }

  @Override
  public boolean equals(Object o) {
    return super.equals(o) && filters.equals(((FilterBasedFacetRequest) o).filters);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), filters);
  }
}
