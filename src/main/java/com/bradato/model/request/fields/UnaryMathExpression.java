/*
 * Describes a one-argument numeric function applied to another field expression under an alias, as
 * an immutable value compared by alias, function and operand.
 */
package com.bradato.model.request.fields;

import java.util.Objects;

/**
 * A mathematical function of one numeric expression.
 */
public class UnaryMathExpression extends FieldExpression {
  private static final long serialVersionUID = 3387206149022718651L;

  /**
   * The function applied.
   */
  public enum Method {
    ABS,
    NEGATE,
    SQRT,
    EXP,
    LOG,
    LOG10,
    FLOOR,
    CEIL,
    ROUND
  }

  private final Method method;
  private final FieldExpression expression;

  public UnaryMathExpression(Method method, FieldExpression expression, String alias) {
    super(alias);
    this.method = method;
    this.expression = expression;
  }

  public Method getMethod() {
    return method;
  }

  public FieldExpression getExpression() {
    return expression;
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) {
      return false;
    }
    UnaryMathExpression other = (UnaryMathExpression) o;
    // Methods compare by identity as enum constants, and operands compare through Objects.equals,
    // so two null operands count as equal.
    return method == other.method && Objects.equals(expression, other.expression);
  }

  @Override
  public int hashCode() {
    // Folds the inherited hash together with the method and operand, the same fields that equals
    // compares.
    return Objects.hash(super.hashCode(), method, expression);
  }
}
