/*
 * Wraps an expression with the name of the query clause it is evaluated in, under an alias. Both
 * are fixed at construction and take part in equality and hashing along with the superclass state.
 */
package com.bradato.model.request.fields;

import java.util.Objects;

/**
 * An expression evaluated in the context of a named clause of the query.
 */
public class ClauseContext extends FieldExpression {
  private static final long serialVersionUID = -4462208190312658762L;

  private final FieldExpression expression;
  private final String clauseName;

  public ClauseContext(FieldExpression expression, String clauseName, String alias) {
    super(alias);
    this.expression = expression;
    this.clauseName = clauseName;
  }

  public FieldExpression getExpression() {
    return expression;
  }

  public String getClauseName() {
    return clauseName;
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) {
      return false;
    }
    ClauseContext other = (ClauseContext) o;
    // A null clause name or expression equals only another null one, so a context without a name
    // never matches a named one.
    return Objects.equals(clauseName, other.clauseName) && Objects.equals(expression, other.expression);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), expression, clauseName);
  }
}
