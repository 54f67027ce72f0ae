package com.bradato.model.request.facet;

import com.bradato.model.schema.SchemaField;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Objects;

/**
 * Statistics over the values of a facet's field: count, minimum, maximum, sum and sum of squares.
 * The values have the type of the statistics: DECIMAL if one is a BigDecimal, DOUBLE if one is a
 * floating-point number, else LONG. The getters return each value in that type; a value not set
 * is zero, or null for DECIMAL statistics.
 */
public class FacetStatistics implements Serializable {
  private static final long serialVersionUID = -1180845437317346658L;

  private long count;
  private Number min;
  private Number max;
  private Number sum;
  private Number sumOfSquares;

  public FacetStatistics() {
  }

  protected FacetStatistics(long count, Number min, Number max, Number sum, Number sumOfSquares) {
    this.count = count;
    this.min = min;
    this.max = max;
    this.sum = sum;
    this.sumOfSquares = sumOfSquares;
  }

  /**
   * @return the type of the values
   */
  public SchemaField.Type getType() {
    if (min instanceof BigDecimal || max instanceof BigDecimal || sum instanceof BigDecimal
        || sumOfSquares instanceof BigDecimal) {
      return SchemaField.Type.DECIMAL;
    }
    if (isFloatingPoint(min) || isFloatingPoint(max) || isFloatingPoint(sum) || isFloatingPoint(sumOfSquares)) {
      return SchemaField.Type.DOUBLE;
    }
    return SchemaField.Type.LONG;
  }

  private static boolean isFloatingPoint(Number n) {
    return n instanceof Double || n instanceof Float;
  }

  /**
   * @return the number of values
   */
  public long getCount() {
    return count;
  }

  public void setCount(long count) {
    this.count = count;
  }

  public Number getMin() {
    return typed(min);
  }

  public void setMin(Number min) {
    this.min = min;
  }

  public Number getMax() {
    return typed(max);
  }

  public void setMax(Number max) {
    this.max = max;
  }

  public Number getSum() {
    return typed(sum);
  }

  public void setSum(Number sum) {
    this.sum = sum;
  }

  public Number getSumOfSquares() {
    return typed(sumOfSquares);
  }

  public void setSumOfSquares(Number sumOfSquares) {
    this.sumOfSquares = sumOfSquares;
  }

  /**
   * The value in the type of these statistics.
   */
  private Number typed(Number value) {
    switch (getType()) {
    case DECIMAL:
      return value == null || value instanceof BigDecimal ? value : new BigDecimal(value.toString());
    case DOUBLE:
      return value != null ? value.doubleValue() : 0.0;
    default:
      return value != null ? value.longValue() : 0L;
    }
  }

  /**
   * Equal to any statistics of the same type with the same count and values, whatever their
   * class.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof FacetStatistics)) {
      return false;
    }
    FacetStatistics other = (FacetStatistics) o;
    return getType() == other.getType() && count == other.count && Objects.equals(getMin(), other.getMin())
        && Objects.equals(getMax(), other.getMax()) && Objects.equals(getSum(), other.getSum())
        && Objects.equals(getSumOfSquares(), other.getSumOfSquares());
  }

  @Override
  public int hashCode() {
    return Objects.hash(getType(), count, getMin(), getMax(), getSum(), getSumOfSquares());
  }
}
