/*
 * A two-argument numeric function as an immutable node of expressions: a method, two argument
 * expressions, a multi-value mode, and the alias passed to the superclass.
 */
package com.bradato.model.request.fields;

import java.util.Objects;

/**
 * A mathematical function of two numeric expressions. The multi-value mode says how values of
 * multi-valued arguments are combined.
 */
public class BinaryMathExpression extends FieldExpression {
  private static final long serialVersionUID = -6619285120497363820L;

  /**
   * The function applied.
   */
  public enum Method {
    ADD,
    SUBTRACT,
    MULTIPLY,
    DIVIDE,
    MODULO,
    POWER,
    MIN,
    MAX
  }

  private final Method method;
  private final FieldExpression first;
  private final FieldExpression second;
  private final MultiValueMode multiValueMode;

  /**
   * Null arguments and modes are stored as given; equals and hashCode accept them through Objects.
   */
  public BinaryMathExpression(Method method, FieldExpression first, FieldExpression second, MultiValueMode multiValueMode, String alias) {
    super(alias);
    this.method = method;
    this.first = first;
    this.second = second;
    this.multiValueMode = multiValueMode;
  }

  public Method getMethod() {
    return method;
  }

  public MultiValueMode getMultiValueMode() {
    return multiValueMode;
  }

  public FieldExpression getFirstArgument() {
    return first;
  }

  public FieldExpression getSecondArgument() {
    return second;
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) {
      return false;
    }
    BinaryMathExpression other = (BinaryMathExpression) o;
    // Argument order counts: ADD(x, y) and ADD(y, x) are unequal, because first and second are
    // compared position by position, not as a set.
    return method == other.method
        && multiValueMode == other.multiValueMode
        && Objects.equals(first, other.first)
        && Objects.equals(second, other.second);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), method, multiValueMode, first, second);
  }
}
