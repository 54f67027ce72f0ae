package com.bradato.model.request;

import com.bradato.model.geometry.Point;
import com.bradato.model.request.facet.FacetBuckets;
import com.bradato.model.schema.SchemaField;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

/**
 * A bucket of a facet: the documents that share a value, range or filter, with their count. A
 * bucket may hold the buckets of a child facet computed over its documents.
 */
public abstract class FacetBucket implements Serializable {
  private static final long serialVersionUID = -6512698410954036946L;

  private final String field;
  private final String label;
  private final long count;
  private FacetBuckets children;

  /**
   * @param field the field faceted on, or null
   * @param label the label of the bucket, or null
   * @param count the number of documents in the bucket
   */
  protected FacetBucket(String field, String label, long count) {
    this.field = field;
    this.label = label;
    this.count = count;
  }

  public String getField() {
    return field;
  }

  public String getLabel() {
    return label;
  }

  public long getCount() {
    return count;
  }

  /**
   * @return the buckets of the child facet, or null
   */
  public FacetBuckets getChildren() {
    return children;
  }

  /**
   * @return this bucket
   */
  public FacetBucket setChildren(FacetBuckets children) {
    this.children = children;
    return this;
  }

  /**
   * The schema type of a bucket value, from its class; STRING for any other class and for null.
   */
  protected static SchemaField.Type typeOf(Object value) {
    if (value instanceof Integer) {
      return SchemaField.Type.INTEGER;
    } else if (value instanceof Long) {
      return SchemaField.Type.LONG;
    } else if (value instanceof Float) {
      return SchemaField.Type.FLOAT;
    } else if (value instanceof Double) {
      return SchemaField.Type.DOUBLE;
    } else if (value instanceof BigDecimal) {
      return SchemaField.Type.DECIMAL;
    } else if (value instanceof Point) {
      return SchemaField.Type.POINT;
    } else if (value instanceof Date) {
      return SchemaField.Type.DATE;
    }
    return SchemaField.Type.STRING;
  }

  /**
   * Equal if of the same class with the same field, label, count and children; subclasses add
   * their own state.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    FacetBucket other = (FacetBucket) o;
    return Objects.equals(field, other.field) && Objects.equals(label, other.label) && count == other.count
        && Objects.equals(children, other.children);
  }

  @Override
  public int hashCode() {
    return Objects.hash(getClass().getName(), field, label, count, children);
  }
}
