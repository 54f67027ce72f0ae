/*
 * An aggregate of an inner expression under an alias, fixed at construction; equality and hashing
 * extend the superclass's with the method and the inner expression.
 */
package com.bradato.model.request.fields;

import java.util.Objects;

/**
 * An aggregate (count, sum, average...) of the values of an expression over a group of results.
 */
public class AggregateExpression extends FieldExpression {
  private static final long serialVersionUID = -5093447813340682451L;

  /**
   * The aggregate computed.
   */
  public enum Method {
    COUNT,
    SUM,
    AVG,
    MIN,
    MAX
  }

  private final Method method;
  private final FieldExpression expression;

  public AggregateExpression(Method method, FieldExpression expression, String alias) {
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
    // Superclass state is compared first, and the cast below is reached only when that succeeds. A
    // null inner expression equals only another null one.
    if (!super.equals(o)) {
      return false;
    }
    AggregateExpression other = (AggregateExpression) o;
    return method == other.method && Objects.equals(expression, other.expression);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), method, expression);
  }
}
