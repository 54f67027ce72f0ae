package com.bradato.model.request.fields;

import java.io.Serializable;
import java.util.Objects;

/**
 * Base class of the expressions a query request asks to have computed for each result: stored fields,
 * functions over them, teasers, boosts. An expression may carry an alias, the name under which its
 * value is returned.
 */
public abstract class FieldExpression implements Serializable {
  private static final long serialVersionUID = -4718370583046720911L;

  private String alias;

  protected FieldExpression(String alias) {
    this.alias = alias;
  }

  /**
   * @return true if an alias has been given
   */
  public boolean containsAlias() {
    return alias != null;
  }

  public String getAlias() {
    return alias;
  }

  /**
   * Gives this expression an alias (null removes it).
   * @return this expression
   */
  public FieldExpression as(String alias) {
    this.alias = alias;
    return this;
  }

  /**
   * Equal if of the same class with the same alias; subclasses add their own state.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    return Objects.equals(alias, ((FieldExpression) o).alias);
  }

  @Override
  public int hashCode() {
    return Objects.hash(getClass().getName(), alias);
  }
}
