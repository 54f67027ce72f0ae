/*
 * Negation node wrapping a single sub-query; clone passes that child through copyOf, and equality
 * and hashing combine the inherited state with the wrapped query, which may be null.
 */
package com.bradato.model.query;

import java.util.Objects;

/**
 * Matches what its query does not match.
 */
@SuppressWarnings("rawtypes")
public class BooleanNotQuery extends Query {
  private static final long serialVersionUID = 8264019173350938217L;

  private Query query;

  public BooleanNotQuery() {
  }

  public Query getQuery() {
    return query;
  }

  public void setQuery(Query query) {
    this.query = query;
  }

  @Override
  public BooleanNotQuery clone() {
    BooleanNotQuery clone = (BooleanNotQuery) super.clone();
    clone.query = copyOf(query);
    return clone;
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) {
      return false;
    }
    return Objects.equals(query, ((BooleanNotQuery) o).query);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), query);
  }
}
