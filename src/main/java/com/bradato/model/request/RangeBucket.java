package com.bradato.model.request;

import com.bradato.model.schema.SchemaField;

import java.util.Objects;

/**
 * A bucket of the documents whose value lies in a range; a null bound leaves that end open.
 */
@SuppressWarnings("rawtypes")
public class RangeBucket extends FacetBucket {
  private static final long serialVersionUID = 3185730624108791763L;

  private final SchemaField.Type type;
  private final Comparable lower;
  private final Comparable upper;
  private final int ordinal;

  /**
   * @param ordinal the position of the range in its request, or -1
   */
  public RangeBucket(String field, String label, SchemaField.Type type, Comparable lower, Comparable upper,
      long count, int ordinal) {
    super(field, label, count);
    this.type = type;
    this.lower = lower;
    this.upper = upper;
    this.ordinal = ordinal;
  }

  /**
   * A numeric range of no particular field and without ordinal; the type follows from the class
   * of the bounds.
   */
  public RangeBucket(String label, Number min, Number max, long count) {
    this(null, label, typeOf(min != null ? min : max), (Comparable) min, (Comparable) max, count, -1);
  }

  public SchemaField.Type getType() {
    return type;
  }

  /**
   * @return the lower bound, or null
   */
  public Comparable getLowerValue() {
    return lower;
  }

  /**
   * @return the upper bound, or null
   */
  public Comparable getUpperValue() {
    return upper;
  }

  public int getOrdinal() {
    return ordinal;
  }

  /**
   * The range in filter form, such as "[1 TO 2]"; an open end is "*".
   */
  @Override
  public String toString() {
    return "[" + (lower != null ? lower : "*") + " TO " + (upper != null ? upper : "*") + "]";
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) {
      return false;
    }
    RangeBucket other = (RangeBucket) o;
    return type == other.type && Objects.equals(lower, other.lower) && Objects.equals(upper, other.upper)
        && ordinal == other.ordinal;
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), type, lower, upper, ordinal);
  }
}
