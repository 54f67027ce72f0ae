/*
 * Wraps another field expression under an alias to request its upper-case value; it holds only the
 * operand, with equality and hashing built on it.
 */
package com.bradato.model.request.fields;

import java.util.Objects;

/**
 * The value of an expression in upper case.
 */
public class UpperCase extends FieldExpression {
  private static final long serialVersionUID = -6870254013195262507L;

  private final FieldExpression expression;

  public UpperCase(FieldExpression expression, String alias) {
    super(alias);
    this.expression = expression;
  }

  public FieldExpression getExpression() {
    return expression;
  }

  @Override
  public boolean equals(Object o) {
    // Two null operands count as equal here.
    return super.equals(o) && Objects.equals(expression, ((UpperCase) o).expression);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), expression);
  }
}
