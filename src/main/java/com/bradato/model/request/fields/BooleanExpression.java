/*
 * A boolean operator over an argument array under an alias, compared and hashed by the operator
 * and the array's contents.
 */
package com.bradato.model.request.fields;

import java.util.Arrays;
import java.util.Objects;

/**
 * A boolean operator over the values of its arguments.
 */
public class BooleanExpression extends FieldExpression {
  private static final long serialVersionUID = 8875239101629463117L;

  /**
   * The operator applied.
   */
  public enum Operator {
    AND,
    OR,
    NOT
  }

  private final Operator operator;
  private final FieldExpression[] arguments;

  public BooleanExpression(Operator operator, FieldExpression[] arguments, String alias) {
    super(alias);
    this.operator = operator;
    this.arguments = arguments;
  }

  public Operator getOperator() {
    return operator;
  }

  /**
   * Returns the stored array itself, so changing an element alters this expression and its hash.
   */
  public FieldExpression[] getArguments() {
    return arguments;
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) {
      return false;
    }
    BooleanExpression other = (BooleanExpression) o;
    // The arrays are compared element by element in order, so AND(x, y) differs from AND(y, x).
    return operator == other.operator && Arrays.equals(arguments, other.arguments);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), operator, Arrays.hashCode(arguments));
  }
}
