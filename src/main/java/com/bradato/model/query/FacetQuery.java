package com.bradato.model.query;

import java.util.Objects;

/**
 * A selection made in the facet of the given name, as a query: it restricts the results like the
 * query it holds, and the name ties it to the facet it came from.
 */
@SuppressWarnings("rawtypes")
public class FacetQuery extends Query {
  private static final long serialVersionUID = -6017822735993149360L;

  private String name;
  private Query query;

  public FacetQuery() {
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Query getQuery() {
    return query;
  }

  public void setQuery(Query query) {
    this.query = query;
  }

  @Override
  public FacetQuery clone() {
    FacetQuery clone = (FacetQuery) super.clone();
    clone.query = copyOf(query);
    return clone;
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) {
      return false;
    }
    FacetQuery other = (FacetQuery) o;
    return Objects.equals(name, other.name) && Objects.equals(query, other.query);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), name, query);
  }
}
