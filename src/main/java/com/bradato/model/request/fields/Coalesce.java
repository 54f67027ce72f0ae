/*
 * Holds an ordered array of argument expressions under an optional alias; equality and hashing
 * compare the arguments element by element, so separate arrays with equal contents give equal
 * expressions.
 */
package com.bradato.model.request.fields;

import java.util.Arrays;

/**
 * The value of the first of its arguments that has one.
 */
public class Coalesce extends FieldExpression {
  private static final long serialVersionUID = 1107745632940275563L;

  private final FieldExpression[] arguments;

  public Coalesce(FieldExpression[] arguments, String alias) {
    super(alias);
    this.arguments = arguments;
  }

  public FieldExpression[] getArguments() {
    return arguments;
  }

  @Override
  public boolean equals(Object o) {
    // The cast holds because super.equals has already checked that o is of exactly this class.
    return super.equals(o) && Arrays.equals(arguments, ((Coalesce) o).arguments);
  }

  @Override
  public int hashCode() {
    return 31 * super.hashCode() + Arrays.hashCode(arguments);
  }
}
