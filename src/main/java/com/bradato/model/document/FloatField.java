/*
 * Holds Float values; BradatoDocument picks it when a value's class is exactly Float, not Double.
 */
package com.bradato.model.document;

/**
 * A field whose values are floats.
 */
public class FloatField extends Field<Float> {
  private static final long serialVersionUID = -8140937162524317766L;

  public FloatField(String name) {
    super(name);
  }

  @Override
  public Class<Float> getFieldType() {
    return Float.class;
  }
}
