package com.bradato.model.request;

import com.bradato.model.schema.SchemaField;
import com.bradato.util.BradatoDateFormat;

import java.text.ParseException;
import java.util.Date;

/**
 * A range of dates. The bounds are read and written in the platform's date form.
 */
public class DateRange extends FacetRange {
  private static final long serialVersionUID = 7742683003913102651L;

  private final Date lower;
  private final Date upper;

  /**
   * @param start the lower bound, or null
   * @param end the upper bound, or null
   * @throws ParseException if a bound is not a date in the platform's form
   */
  public DateRange(String label, String start, String end) throws ParseException {
    super(label);
    this.lower = parse(start);
    this.upper = parse(end);
  }

  private static Date parse(String text) throws ParseException {
    if (text == null) {
      return null;
    }
    try {
      return BradatoDateFormat.parse(text);
    } catch (IllegalArgumentException e) {
      throw new ParseException(e.getMessage(), 0);
    }
  }

  @Override
  public SchemaField.Type getType() {
    return SchemaField.Type.DATE;
  }

  @Override
  public String getLowerString() {
    return lower != null ? BradatoDateFormat.formatMilliseconds(lower) : null;
  }

  @Override
  public String getUpperString() {
    return upper != null ? BradatoDateFormat.formatMilliseconds(upper) : null;
  }
}
