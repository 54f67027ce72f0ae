/*
 * Pairs a scoring query with a filter query; clone passes both through copyOf, and equality needs
 * both the query and the filter to match, with null matching null.
 */
package com.bradato.model.query;

import java.util.Objects;

/**
 * A query restricted by a filter: it matches what both match, and only its query contributes to
 * the score.
 */
@SuppressWarnings("rawtypes")
public class FilterQuery extends Query {
  private static final long serialVersionUID = -2956147300215843620L;

  private Query query;
  private Query filter;

  public FilterQuery() {
  }

  public Query getQuery() {
    return query;
  }

  public void setQuery(Query query) {
    this.query = query;
  }

  public Query getFilter() {
    return filter;
  }

  public void setFilter(Query filter) {
    this.filter = filter;
  }

  @Override
  public FilterQuery clone() {
    FilterQuery clone = (FilterQuery) super.clone();
    clone.query = copyOf(query);
    clone.filter = copyOf(filter);
    return clone;
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) {
      return false;
    }
    FilterQuery other = (FilterQuery) o;
    // The roles are not interchangeable: a FilterQuery with its query and filter swapped is
    // unequal, even though both would match the same documents.
    return Objects.equals(query, other.query) && Objects.equals(filter, other.filter);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), query, filter);
  }
}
