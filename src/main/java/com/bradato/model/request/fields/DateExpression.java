/*
 * Pairs a calendar field with the date expression it is read from, starting without an alias;
 * equality needs the same class, alias, field and nested expression.
 */
package com.bradato.model.request.fields;

import com.bradato.model.CalendarField;

import java.util.Objects;

/**
 * One calendar field (the year, the month, the hour...) of the value of a date expression.
 */
public class DateExpression extends FieldExpression {
  private static final long serialVersionUID = 7345012687193322045L;

  private final CalendarField calendarField;
  private final FieldExpression expression;

  public DateExpression(CalendarField calendarField, FieldExpression expression) {
    super(null);
    this.calendarField = calendarField;
    this.expression = expression;
  }

  public CalendarField getCalendarField() {
    return calendarField;
  }

  public FieldExpression getExpression() {
    return expression;
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) {
      return false;
    }
    DateExpression other = (DateExpression) o;
    // The nested expression is compared through its own equals, so whole expression trees are
    // compared recursively down to their leaves.
    return calendarField == other.calendarField && Objects.equals(expression, other.expression);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), calendarField, expression);
  }
}
