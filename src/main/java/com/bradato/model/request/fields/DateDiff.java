/*
 * Holds a calendar field and two date expressions whose difference is counted in that field; the
 * constructor gives no alias, which can be added afterwards through as().
 */
package com.bradato.model.request.fields;

import com.bradato.model.CalendarField;

import java.util.Objects;

/**
 * The difference between two dates counted in a calendar field (so many days, months...). Built
 * through {@link com.bradato.util.FieldExpressionFactory#dateDiff}.
 */
public class DateDiff extends FieldExpression {
  private static final long serialVersionUID = 6031158832709460478L;

  private final CalendarField calendarField;
  private final FieldExpression first;
  private final FieldExpression second;

  public DateDiff(CalendarField calendarField, FieldExpression first, FieldExpression second) {
    // Starts without an alias; as() on the base class sets one later and returns this same object.
    super(null);
    this.calendarField = calendarField;
    this.first = first;
    this.second = second;
  }

  public CalendarField getCalendarField() {
    return calendarField;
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
    DateDiff other = (DateDiff) o;
    // Argument order is significant, so a difference from a to b equals one from b to a only when
    // a and b are equal.
    return calendarField == other.calendarField
        && Objects.equals(first, other.first)
        && Objects.equals(second, other.second);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), calendarField, first, second);
  }
}
