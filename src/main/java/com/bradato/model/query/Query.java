package com.bradato.model.query;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Base class of the nodes of a query tree. Every query has a boost (100 is neutral) and a set of
 * named parameters that the search engine or a plugin may interpret.
 *
 * @param <T> the type of the objects the query is applied to, where a holder names it (a facet
 *            bucket's filter, for instance); the query itself does not depend on it
 */
public abstract class Query<T> implements Serializable, Cloneable {
  private static final long serialVersionUID = 3471950243968870917L;

  private int boost = 100;
  private LinkedHashMap<String, Object> parameters = new LinkedHashMap<>();

  public int getBoost() {
    return boost;
  }

  public void setBoost(int boost) {
    this.boost = boost;
  }

  /**
   * @return the parameters in the order they were first set
   */
  public Iterator<Map.Entry<String, Object>> parameters() {
    return parameters.entrySet().iterator();
  }

  /**
   * Sets a parameter, replacing an earlier value of the same name. A null value is kept as such.
   */
  public void setParameter(String name, Object value) {
    parameters.put(name, value);
  }

  /**
   * @return the value of the parameter, or null if it is not set
   */
  public Object getParameter(String name) {
    return parameters.get(name);
  }

  /**
   * A copy with its own parameters; subclasses also copy the queries and phrases they hold, so a
   * change to the copy does not reach this query.
   */
  @SuppressWarnings("unchecked")
  @Override
  public Query<T> clone() {
    try {
      Query<T> clone = (Query<T>) super.clone();
      clone.parameters = new LinkedHashMap<>(parameters);
      return clone;
    } catch (CloneNotSupportedException e) {
      // Cannot happen: Query implements Cloneable.
      throw new IllegalStateException(e);
    }
  }

  /**
   * A copy of the given query, or null for null; used by subclasses to copy what they hold.
   */
  @SuppressWarnings("rawtypes")
  protected static Query copyOf(Query query) {
    return query != null ? query.clone() : null;
  }

  /**
   * Equal if of the same class with the same boost and parameters; subclasses add their own state.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Query<?> other = (Query<?>) o;
    return boost == other.boost && parameters.equals(other.parameters);
  }

  @Override
  public int hashCode() {
    return Objects.hash(getClass().getName(), boost, parameters);
  }
}
