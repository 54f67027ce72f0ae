/*
 * Holds an input expression and the three constants of a reciprocal curve; equality compares each
 * constant with Double.compare and the expression through its own equals.
 */
package com.bradato.model.request.fields;

import java.util.Objects;

/**
 * The reciprocal function factor / (slope * x + intercept) of the value x of an expression.
 */
public class Reciprocal extends FieldExpression {
  private static final long serialVersionUID = -7737592094150837465L;

  private final FieldExpression expression;
  private final double factor;
  private final double slope;
  private final double intercept;

  /**
   * With factor 1, slope 1 and intercept 1, an input of 3 maps to 1 / (1 * 3 + 1) = 0.25, and with
   * these positive constants larger inputs give smaller values.
   */
  public Reciprocal(FieldExpression expression, double factor, double slope, double intercept, String alias) {
    super(alias);
    this.expression = expression;
    this.factor = factor;
    this.slope = slope;
    this.intercept = intercept;
  }

  public FieldExpression getExpression() {
    return expression;
  }

  public double getFactor() {
    return factor;
  }

  public double getSlope() {
    return slope;
  }

  public double getIntercept() {
    return intercept;
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) {
      return false;
    }
    Reciprocal other = (Reciprocal) o;
    // NaN constants compare equal to each other and 0.0 differs from -0.0, matching the boxed
    // doubles hashed below.
    return Double.compare(factor, other.factor) == 0
        && Double.compare(slope, other.slope) == 0
        && Double.compare(intercept, other.intercept) == 0
        && Objects.equals(expression, other.expression);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), expression, factor, slope, intercept);
  }
}
