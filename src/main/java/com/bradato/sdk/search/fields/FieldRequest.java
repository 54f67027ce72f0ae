/*
 * A serializable, cloneable value holding a single field name; equality, hash code and text form
 * all derive from that name alone.
 */
package com.bradato.sdk.search.fields;

import java.io.Serializable;
import java.util.Objects;

/**
 * Names a field to return with each document of a search response.
 */
public class FieldRequest implements Serializable, Cloneable {
  private static final long serialVersionUID = 6104732513377201749L;

  private final String name;

  public FieldRequest(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  @Override
  public FieldRequest clone() {
    try {
      // The shallow copy is enough because the only state is a final String, which is immutable.
      return (FieldRequest) super.clone();
    } catch (CloneNotSupportedException e) {
      // Cannot happen: FieldRequest implements Cloneable.
      throw new IllegalStateException(e);
    }
  }

  @Override
  public boolean equals(Object o) {
    // A null name equals only another request with a null name, and subclass instances with the
    // same name compare equal too.
    return o instanceof FieldRequest && Objects.equals(name, ((FieldRequest) o).name);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(name);
  }

  @Override
  public String toString() {
    return name;
  }
}
