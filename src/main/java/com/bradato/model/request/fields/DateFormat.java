/*
 * Carries a date expression and a format string for writing its value; the format is kept as
 * given, and equality and hashing cover it alongside the alias and the expression.
 */
package com.bradato.model.request.fields;

import java.util.Objects;

/**
 * The value of a date expression written in the given format.
 */
public class DateFormat extends FieldExpression {
  private static final long serialVersionUID = -8297360147510925138L;

  private final FieldExpression expression;
  private final String format;

  public DateFormat(FieldExpression expression, String format, String alias) {
    super(alias);
    this.expression = expression;
    this.format = format;
  }

  public FieldExpression getExpression() {
    return expression;
  }

  public String getFormat() {
    return format;
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) {
      return false;
    }
    DateFormat other = (DateFormat) o;
    // Format strings compare by exact text, so two spellings that print alike still count as
    // different expressions.
    return Objects.equals(format, other.format) && Objects.equals(expression, other.expression);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), expression, format);
  }
}
