/*
 * Holds one wrapped query; clone, equals and hashCode extend the base versions with it.
 */
package com.bradato.model.query;

import java.util.Objects;

/**
 * A query nested as a unit inside another, with its own boost and parameters.
 */
@SuppressWarnings("rawtypes")
public class SubQuery extends Query {
  private static final long serialVersionUID = -4409826532519160873L;

  private Query query;

  public SubQuery() {
  }

  public Query getQuery() {
    return query;
  }

  public void setQuery(Query query) {
    this.query = query;
  }

  @Override
  public SubQuery clone() {
    SubQuery clone = (SubQuery) super.clone();
    // Without this the copy would share the wrapped query with the original; a null query stays
    // null.
    clone.query = copyOf(query);
    return clone;
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) {
      return false;
    }
    // super.equals already checked the class, so the cast holds.
    return Objects.equals(query, ((SubQuery) o).query);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), query);
  }
}
