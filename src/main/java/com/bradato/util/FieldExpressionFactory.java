package com.bradato.util;

import com.bradato.model.CalendarField;
import com.bradato.model.request.fields.DateDiff;
import com.bradato.model.request.fields.DateMathExpression;
import com.bradato.model.request.fields.FieldExpression;

/**
 * Builds the field expressions that are made from a calendar field and two arguments.
 */
public final class FieldExpressionFactory {

  private static final FieldExpressionFactory INSTANCE = new FieldExpressionFactory();

  private FieldExpressionFactory() {
  }

  public static FieldExpressionFactory getInstance() {
    return INSTANCE;
  }

  /**
   * The difference between two dates, counted in the calendar field.
   */
  public DateDiff dateDiff(CalendarField field, FieldExpression first, FieldExpression second) {
    return new DateDiff(field, first, second);
  }

  /**
   * A date plus an amount of the calendar field.
   */
  public DateMathExpression dateAdd(CalendarField field, FieldExpression date, FieldExpression amount) {
    return new DateMathExpression(field, date, amount);
  }
}
