package com.bradato.model.request;

import com.bradato.model.schema.SchemaField;

import java.util.Objects;

/**
 * A bucket of the documents that share a typed value (a number, point or date).
 */
@SuppressWarnings("rawtypes")
public class NumericBucket extends FacetBucket {
  private static final long serialVersionUID = -7369431718512014391L;

  private final SchemaField.Type type;
  private final Comparable value;

  public NumericBucket(String field, String label, SchemaField.Type type, Comparable value, long count) {
    super(field, label, count);
    this.type = type;
    this.value = value;
  }

  /**
   * A bucket of no particular field and without label; the type follows from the class of the
   * value.
   */
  public NumericBucket(Comparable value, long count) {
    this(null, null, typeOf(value), value, count);
  }

  public SchemaField.Type getType() {
    return type;
  }

  /**
   * @return the value of the bucket, which also orders it
   */
  public Comparable getSortValue() {
    return value;
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) {
      return false;
    }
    NumericBucket other = (NumericBucket) o;
    return type == other.type && Objects.equals(value, other.value);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), type, value);
  }
}
