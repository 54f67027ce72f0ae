/*
 * Wraps one expression whose value is to be lower-cased; equality needs the same class, alias and
 * wrapped expression.
 */
package com.bradato.model.request.fields;

import java.util.Objects;

/**
 * The value of an expression in lower case.
 */
public class LowerCase extends FieldExpression {
  private static final long serialVersionUID = 3620931452098714331L;

  private final FieldExpression expression;

  public LowerCase(FieldExpression expression, String alias) {
    super(alias);
    this.expression = expression;
  }

  public FieldExpression getExpression() {
    return expression;
  }

  @Override
  public boolean equals(Object o) {
    // The cast holds because super.equals has already checked that o is of exactly this class.
    return super.equals(o) && Objects.equals(expression, ((LowerCase) o).expression);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), expression);
  }
}
