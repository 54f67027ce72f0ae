/*
 * Holds an input expression with an offset and a maximum length; the numbers are stored as given,
 * and equality and hashing cover both along with the alias and the expression.
 */
package com.bradato.model.request.fields;

import java.util.Objects;

/**
 * The part of the value of an expression that starts at an offset and has at most the given
 * length.
 */
public class SubString extends FieldExpression {
  private static final long serialVersionUID = 4490126283705589516L;

  private final FieldExpression expression;
  private final int offset;
  private final int length;

  public SubString(FieldExpression expression, int offset, int length, String alias) {
    super(alias);
    this.expression = expression;
    this.offset = offset;
    this.length = length;
  }

  public FieldExpression getExpression() {
    return expression;
  }

  public int getOffset() {
    return offset;
  }

  public int getLength() {
    return length;
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) {
      return false;
    }
    SubString other = (SubString) o;
    // The two int fields are compared first, so differing numbers settle inequality before the
    // nested expression tree is walked.
    return offset == other.offset && length == other.length && Objects.equals(expression, other.expression);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), expression, offset, length);
  }
}
