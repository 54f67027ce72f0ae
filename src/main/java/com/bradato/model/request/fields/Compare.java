package com.bradato.model.request.fields;

import java.util.Objects;

/**
 * The comparison of the values of two expressions, true or false.
 */
public class Compare extends FieldExpression {
  private static final long serialVersionUID = -2793410656202158343L;

  /**
   * The comparison made.
   */
  public enum Operator {
    /** equal */
    EQ,
    /** not equal */
    NE,
    /** less than */
    LT,
    /** less than or equal */
    LE,
    /** greater than */
    GT,
    /** greater than or equal */
    GE
  }

  private final Operator operator;
  private final FieldExpression first;
  private final FieldExpression second;

  public Compare(Operator operator, FieldExpression first, FieldExpression second, String alias) {
    super(alias);
    this.operator = operator;
    this.first = first;
    this.second = second;
  }

  public Operator getOperator() {
    return operator;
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
    Compare other = (Compare) o;
    return operator == other.operator
        && Objects.equals(first, other.first)
        && Objects.equals(second, other.second);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), operator, first, second);
  }
}
