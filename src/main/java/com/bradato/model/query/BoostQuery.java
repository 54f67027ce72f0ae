package com.bradato.model.query;

import com.bradato.model.request.fields.FieldExpression;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Matches what its query matches; the documents that also match the boost query, and the values
 * of the score functions, raise the score.
 */
@SuppressWarnings("rawtypes")
public class BoostQuery extends Query {
  private static final long serialVersionUID = 2208553157419873640L;

  private Query query;
  private Query boostQuery;
  private FieldExpression[] scoreFunctions = new FieldExpression[0];

  public BoostQuery() {
  }

  public Query getQuery() {
    return query;
  }

  public void setQuery(Query query) {
    this.query = query;
  }

  public Query getBoostQuery() {
    return boostQuery;
  }

  public void setBoostQuery(Query boostQuery) {
    this.boostQuery = boostQuery;
  }

  /**
   * @return the score functions, an empty array if there are none
   */
  public FieldExpression[] getScoreFunctions() {
    return scoreFunctions;
  }

  public void setScoreFunctions(List<FieldExpression> scoreFunctions) {
    this.scoreFunctions = scoreFunctions.toArray(new FieldExpression[0]);
  }

  @Override
  public BoostQuery clone() {
    BoostQuery clone = (BoostQuery) super.clone();
    clone.query = copyOf(query);
    clone.boostQuery = copyOf(boostQuery);
    clone.scoreFunctions = scoreFunctions.clone();
    return clone;
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) {
      return false;
    }
    BoostQuery other = (BoostQuery) o;
    return Objects.equals(query, other.query) && Objects.equals(boostQuery, other.boostQuery)
        && Arrays.equals(scoreFunctions, other.scoreFunctions);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), query, boostQuery, Arrays.hashCode(scoreFunctions));
  }
}
