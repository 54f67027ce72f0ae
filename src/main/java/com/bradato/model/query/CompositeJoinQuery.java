package com.bradato.model.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Joins on one field: the documents of the query are joined with those of the from query where
 * their values of the field agree, and each clause then joins in further documents, inner or
 * outer, in clause order.
 */
@SuppressWarnings("rawtypes")
public class CompositeJoinQuery extends Query {
  private static final long serialVersionUID = -816254937104625391L;

  private String field;
  private Query query;
  private Query fromQuery;
  private ArrayList<Clause> clauses = new ArrayList<>();

  public CompositeJoinQuery() {
  }

  public String getField() {
    return field;
  }

  public void setField(String field) {
    this.field = field;
  }

  public Query getQuery() {
    return query;
  }

  public void setQuery(Query query) {
    this.query = query;
  }

  public Query getFromQuery() {
    return fromQuery;
  }

  public void setFromQuery(Query fromQuery) {
    this.fromQuery = fromQuery;
  }

  /**
   * @return the clauses in the order they were added (read-only)
   */
  public List<Clause> getClauses() {
    return Collections.unmodifiableList(clauses);
  }

  /**
   * Appends a clause.
   * @return the new clause, to which parameters may be added
   */
  public Clause addClause(JoinMode mode, Query query) {
    Clause clause = new Clause(mode, query);
    clauses.add(clause);
    return clause;
  }

  @Override
  public CompositeJoinQuery clone() {
    CompositeJoinQuery clone = (CompositeJoinQuery) super.clone();
    clone.query = copyOf(query);
    clone.fromQuery = copyOf(fromQuery);
    clone.clauses = new ArrayList<>(clauses.size());
    for (Clause c : clauses) {
      clone.clauses.add(c.copy());
    }
    return clone;
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) {
      return false;
    }
    CompositeJoinQuery other = (CompositeJoinQuery) o;
    return Objects.equals(field, other.field) && Objects.equals(query, other.query)
        && Objects.equals(fromQuery, other.fromQuery) && clauses.equals(other.clauses);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), field, query, fromQuery, clauses);
  }

  /**
   * One clause of a composite join: a join mode, the query whose documents are joined in, and
   * parameters for the engine.
   */
  public static class Clause implements Serializable {
    private static final long serialVersionUID = 2931456047818261735L;

    private final JoinMode mode;
    private Query query;
    private final LinkedHashMap<String, Object> parameters = new LinkedHashMap<>();

    private Clause(JoinMode mode, Query query) {
      this.mode = mode;
      this.query = query;
    }

    public JoinMode getMode() {
      return mode;
    }

    public Query getQuery() {
      return query;
    }

    public void setQuery(Query query) {
      this.query = query;
    }

    /**
     * @return the parameters in the order they were first set
     */
    public Iterator<Map.Entry<String, Object>> parameters() {
      return parameters.entrySet().iterator();
    }

    /**
     * Sets a parameter, replacing an earlier value of the same name.
     */
    public void setParameter(String name, Object value) {
      parameters.put(name, value);
    }

    private Clause copy() {
      Clause copy = new Clause(mode, copyOf(query));
      copy.parameters.putAll(parameters);
      return copy;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      Clause other = (Clause) o;
      return mode == other.mode && Objects.equals(query, other.query) && parameters.equals(other.parameters);
    }

    @Override
    public int hashCode() {
      return Objects.hash(mode, query, parameters);
    }
  }
}
