package com.bradato.model.request.facet;

import com.bradato.model.request.FacetBucket;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The buckets of a facet, with its name, field, display name and typed attributes (strings,
 * booleans, numbers and dates).
 */
public class FacetBuckets implements Iterable<FacetBucket>, Serializable {
  private static final long serialVersionUID = 2745067911502281196L;

  private String name;
  private String field;
  private String displayName;
  private final LinkedHashMap<String, Object> attributes = new LinkedHashMap<>();
  private final List<FacetBucket> buckets = new ArrayList<>();

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getField() {
    return field;
  }

  public void setField(String field) {
    this.field = field;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  /**
   * @return the attributes in the order they were first set
   */
  public Iterable<Map.Entry<String, Object>> attributes() {
    return attributes.entrySet();
  }

  /**
   * @return the value of the attribute, or null if it is not set
   */
  public Object getAttribute(String name) {
    return attributes.get(name);
  }

  /** Sets the attribute; null removes it. */
  public void setAttribute(String name, String value) {
    putAttribute(name, value);
  }

  /** Sets the attribute; null removes it. */
  public void setAttribute(String name, Boolean value) {
    putAttribute(name, value);
  }

  /** Sets the attribute; null removes it. */
  public void setAttribute(String name, Number value) {
    putAttribute(name, value);
  }

  /** Sets the attribute; null removes it. */
  public void setAttribute(String name, Date value) {
    putAttribute(name, value);
  }

  private void putAttribute(String name, Object value) {
    if (value != null) {
      attributes.put(name, value);
    } else {
      attributes.remove(name);
    }
  }

  public void add(FacetBucket bucket) {
    buckets.add(bucket);
  }

  @Override
  public Iterator<FacetBucket> iterator() {
    return buckets.iterator();
  }

  /**
   * Equal if of the same class with the same name, field, display name, attributes and buckets;
   * subclasses add their own state.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    FacetBuckets other = (FacetBuckets) o;
    return Objects.equals(name, other.name) && Objects.equals(field, other.field)
        && Objects.equals(displayName, other.displayName) && attributes.equals(other.attributes)
        && buckets.equals(other.buckets);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, field, displayName, attributes, buckets);
  }
}
