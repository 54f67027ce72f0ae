package com.bradato.model.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Joins the documents of a main query with those of its clauses, in clause order.
 *
 * @see JoinClause
 */
@SuppressWarnings("rawtypes")
public class JoinQuery extends Query {
  private static final long serialVersionUID = 4187009385216725163L;

  private Query query;
  private ArrayList<JoinClause> clauses = new ArrayList<>();

  public JoinQuery() {
  }

  public Query getQuery() {
    return query;
  }

  public void setQuery(Query query) {
    this.query = query;
  }

  /**
   * @return the clauses in the order they were added (read-only)
   */
  public List<JoinClause> getClauses() {
    return Collections.unmodifiableList(clauses);
  }

  public void add(JoinClause clause) {
    clauses.add(clause);
  }

  @Override
  public JoinQuery clone() {
    JoinQuery clone = (JoinQuery) super.clone();
    clone.query = copyOf(query);
    clone.clauses = new ArrayList<>(clauses.size());
    for (JoinClause c : clauses) {
      clone.clauses.add(c.clone());
    }
    return clone;
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) {
      return false;
    }
    JoinQuery other = (JoinQuery) o;
    return Objects.equals(query, other.query) && clauses.equals(other.clauses);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), query, clauses);
  }
}
