/*
 * Describes adding an amount of a calendar field to a date, both given as expressions; it starts
 * without an alias, and equality covers the field, the date and the amount.
 */
package com.bradato.model.request.fields;

import com.bradato.model.CalendarField;

import java.util.Objects;

/**
 * A date plus an amount of a calendar field (so many days, months...). Built through
 * {@link com.bradato.util.FieldExpressionFactory#dateAdd}.
 */
public class DateMathExpression extends FieldExpression {
  private static final long serialVersionUID = -1862430967725120783L;

  private final CalendarField calendarField;
  private final FieldExpression date;
  private final FieldExpression amount;

  public DateMathExpression(CalendarField calendarField, FieldExpression date, FieldExpression amount) {
    // No alias here; as() can attach one after construction.
    super(null);
    this.calendarField = calendarField;
    this.date = date;
    this.amount = amount;
  }

  public CalendarField getCalendarField() {
    return calendarField;
  }

  /**
   * @return the date
   */
  public FieldExpression getFirstArgument() {
    return date;
  }

  /**
   * @return the amount added
   */
  public FieldExpression getSecondArgument() {
    return amount;
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) {
      return false;
    }
    DateMathExpression other = (DateMathExpression) o;
    // Date and amount are matched by role, so swapping the two arguments yields a different
    // expression.
    return calendarField == other.calendarField
        && Objects.equals(date, other.date)
        && Objects.equals(amount, other.amount);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), calendarField, date, amount);
  }
}
