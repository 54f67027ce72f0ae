package com.bradato.model.query;

import com.bradato.model.request.Sort;
import com.bradato.model.request.fields.FieldExpression;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * One clause of a {@link JoinQuery}: the documents its query matches are joined to those of the
 * main query where the foreign key of one equals the primary key of the other. A join constraint
 * may further restrict the pairs, an order sorts the joined documents, and parameters pass
 * settings to the engine.
 */
@SuppressWarnings("rawtypes")
public class JoinClause implements Serializable, Cloneable {
  private static final long serialVersionUID = -5603311970284419452L;

  private JoinMode mode;
  private String primaryKey;
  private String foreignKey;
  private FieldExpression joinConstraint;
  private Sort order;
  private Query query;
  private LinkedHashMap<String, Object> parameters = new LinkedHashMap<>();

  public JoinClause() {
  }

  public JoinMode getMode() {
    return mode;
  }

  public void setMode(JoinMode mode) {
    this.mode = mode;
  }

  public String getPrimaryKey() {
    return primaryKey;
  }

  public void setPrimaryKey(String primaryKey) {
    this.primaryKey = primaryKey;
  }

  public String getForeignKey() {
    return foreignKey;
  }

  public void setForeignKey(String foreignKey) {
    this.foreignKey = foreignKey;
  }

  public FieldExpression getJoinConstraint() {
    return joinConstraint;
  }

  public void setJoinConstraint(FieldExpression joinConstraint) {
    this.joinConstraint = joinConstraint;
  }

  public Sort getOrder() {
    return order;
  }

  public void setOrder(Sort order) {
    this.order = order;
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

  /**
   * A copy with its own query and parameters.
   */
  @Override
  public JoinClause clone() {
    try {
      JoinClause clone = (JoinClause) super.clone();
      clone.query = query != null ? query.clone() : null;
      clone.parameters = new LinkedHashMap<>(parameters);
      return clone;
    } catch (CloneNotSupportedException e) {
      // Cannot happen: JoinClause implements Cloneable.
      throw new IllegalStateException(e);
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    JoinClause other = (JoinClause) o;
    return mode == other.mode && Objects.equals(primaryKey, other.primaryKey)
        && Objects.equals(foreignKey, other.foreignKey) && Objects.equals(joinConstraint, other.joinConstraint)
        && Objects.equals(order, other.order) && Objects.equals(query, other.query)
        && parameters.equals(other.parameters);
  }

  @Override
  public int hashCode() {
    return Objects.hash(mode, primaryKey, foreignKey, joinConstraint, order, query, parameters);
  }
}
