package com.bradato.model.request;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The sort keys of a request, in order of precedence.
 */
public class SortSpecification implements Iterable<Sort>, Serializable {
  private static final long serialVersionUID = -5150127317470587425L;

  private final List<Sort> sorts;

  /**
   * @param size the number of sorts expected; the specification grows beyond it as needed
   */
  public SortSpecification(int size) {
    this.sorts = new ArrayList<>(size);
  }

  public void add(Sort sort) {
    sorts.add(sort);
  }

  @Override
  public Iterator<Sort> iterator() {
    return sorts.iterator();
  }

  /** Equal if the same sorts are in the same order. */
  @Override
  public boolean equals(Object o) {
    return o instanceof SortSpecification && sorts.equals(((SortSpecification) o).sorts);
  }

  @Override
  public int hashCode() {
    return sorts.hashCode();
  }
}
