package com.bradato.model.request;

import java.io.Serializable;
import java.util.Objects;

/**
 * Collapses the results that share a value of a field into one group, of which the first rows are
 * returned.
 */
public class FieldCollapse implements Serializable, Cloneable {
  private static final long serialVersionUID = -1638215478405221395L;

  /** How the results are collapsed. */
  public enum Mode {
    DEFAULT
  }

  private Mode mode = Mode.DEFAULT;
  private String field;
  private int rows = 1;
  private boolean facet = true;
  private SortSpecification sort;

  /**
   * @param field the field whose values group the results
   */
  public FieldCollapse(String field) {
    this.field = field;
  }

  public Mode getMode() {
    return mode;
  }

  public void setMode(Mode mode) {
    this.mode = mode;
  }

  public String getField() {
    return field;
  }

  public void setField(String field) {
    this.field = field;
  }

  /**
   * @return the number of results returned from each group; 1 by default
   */
  public int getRows() {
    return rows;
  }

  public void setRows(int rows) {
    this.rows = rows;
  }

  /**
   * @return true (the default) if facets count the collapsed results
   */
  public boolean isFacet() {
    return facet;
  }

  public void setFacet(boolean facet) {
    this.facet = facet;
  }

  /**
   * @return the order of the results within a group, or null for the request's order
   */
  public SortSpecification getSort() {
    return sort;
  }

  public void setSort(SortSpecification sort) {
    this.sort = sort;
  }

  /**
   * A copy with its own sort specification.
   */
  @Override
  public FieldCollapse clone() {
    try {
      FieldCollapse clone = (FieldCollapse) super.clone();
      if (sort != null) {
        clone.sort = new SortSpecification(1);
        for (Sort s : sort) {
          clone.sort.add(s.clone());
        }
      }
      return clone;
    } catch (CloneNotSupportedException e) {
      // Cannot happen: FieldCollapse implements Cloneable.
      throw new IllegalStateException(e);
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof FieldCollapse)) {
      return false;
    }
    FieldCollapse other = (FieldCollapse) o;
    return mode == other.mode && Objects.equals(field, other.field) && rows == other.rows
        && facet == other.facet && Objects.equals(sort, other.sort);
  }

  @Override
  public int hashCode() {
    return Objects.hash(mode, field, rows, facet, sort);
  }
}
