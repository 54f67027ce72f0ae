/*
 * Holds Double values; BradatoDocument picks it only when a value's class is exactly Double.
 */
package com.bradato.model.document;

/**
 * A field whose values are doubles.
 */
public class DoubleField extends Field<Double> {
  private static final long serialVersionUID = 2513304700410958826L;

  public DoubleField(String name) {
    super(name);
  }

  @Override
  public Class<Double> getFieldType() {
    return Double.class;
  }
}
