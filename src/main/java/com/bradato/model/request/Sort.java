package com.bradato.model.request;

import com.bradato.model.request.fields.FieldExpression;

import java.io.Serializable;
import java.util.Objects;

/**
 * One sort key of a request: the expression whose value orders the results, the direction and
 * where documents without a value go.
 */
public class Sort implements Serializable, Cloneable {
  private static final long serialVersionUID = 2368207462519084711L;

  /** The direction of a sort. */
  public enum SortOrder {
    ASCENDING, DESCENDING
  }

  /** Where documents without a value are placed; DEFAULT leaves it to the engine. */
  public enum NullSortOrder {
    DEFAULT, FIRST, LAST
  }

  /** The order a sort has when none is given. */
  public static final SortOrder DEFAULT_ORDER = SortOrder.ASCENDING;

  private final FieldExpression field;
  private final SortOrder order;
  private final NullSortOrder nullOrder;

  public Sort(FieldExpression field, SortOrder order) {
    this(field, order, NullSortOrder.DEFAULT);
  }

  public Sort(FieldExpression field, SortOrder order, NullSortOrder nullOrder) {
    this.field = field;
    this.order = order;
    this.nullOrder = nullOrder;
  }

  /**
   * @return the expression sorted on, or null
   */
  public FieldExpression getField() {
    return field;
  }

  public SortOrder getOrder() {
    return order;
  }

  public NullSortOrder getNullOrder() {
    return nullOrder;
  }

  /**
   * A copy; the field expression is shared, since a sort never changes it.
   */
  @Override
  public Sort clone() {
    try {
      return (Sort) super.clone();
    } catch (CloneNotSupportedException e) {
      // Cannot happen: Sort implements Cloneable.
      throw new IllegalStateException(e);
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Sort)) {
      return false;
    }
    Sort other = (Sort) o;
    return Objects.equals(field, other.field) && order == other.order && nullOrder == other.nullOrder;
  }

  @Override
  public int hashCode() {
    return Objects.hash(field, order, nullOrder);
  }
}
