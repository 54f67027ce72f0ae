/*
 * Holds date values; BradatoDocument picks it for Date and any subclass of Date, since it tests
 * with isAssignableFrom.
 */
package com.bradato.model.document;

import java.util.Date;

/**
 * A field whose values are dates.
 */
public class DateField extends Field<Date> {
  private static final long serialVersionUID = 7720264125689335034L;

  public DateField(String name) {
    super(name);
  }

  @Override
  public Class<Date> getFieldType() {
    return Date.class;
  }
}
