package com.bradato.model.request.facet;

import com.bradato.model.request.FacetBucket;

import java.util.Objects;

/**
 * A bucket of a schema facet: a field of the schema (the label), the number of documents that
 * have it and the number of its values.
 */
public class SchemaFieldBucket extends FacetBucket {
  private static final long serialVersionUID = -5474466331498036172L;

  private final long valueCount;

  public SchemaFieldBucket(String label, long count, long valueCount) {
    super(null, label, count);
    this.valueCount = valueCount;
  }

  public long getValueCount() {
    return valueCount;
  }

  @Override
  public boolean equals(Object o) {
    return super.equals(o) && valueCount == ((SchemaFieldBucket) o).valueCount;
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), valueCount);
  }
}
