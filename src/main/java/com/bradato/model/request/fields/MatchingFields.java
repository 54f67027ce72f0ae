package com.bradato.model.request.fields;

import com.bradato.model.query.Query;

import java.util.Objects;

/**
 * The names of the fields of the document that match a query, counting only matches whose boost
 * is at least the minimum boost.
 */
public class MatchingFields extends FieldExpression {
  private static final long serialVersionUID = -7010953624435083129L;

  private int minimumBoost = 0;
  private Query query;

  public MatchingFields(String alias) {
    super(alias);
  }

  public int getMinimumBoost() {
    return minimumBoost;
  }

  public void setMinimumBoost(int minimumBoost) {
    this.minimumBoost = minimumBoost;
  }

  public Query getQuery() {
    return query;
  }

  public void setQuery(Query query) {
    this.query = query;
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) {
      return false;
    }
    MatchingFields other = (MatchingFields) o;
    return minimumBoost == other.minimumBoost && Objects.equals(query, other.query);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), minimumBoost, query);
  }
}
