/*
 * Holds Integer values; BradatoDocument picks it for an Integer value, while a Long value gets a
 * LongField instead.
 */
package com.bradato.model.document;

/**
 * A field whose values are integers.
 */
public class IntegerField extends Field<Integer> {
  private static final long serialVersionUID = -3356810467521403393L;

  public IntegerField(String name) {
    super(name);
  }

  @Override
  public Class<Integer> getFieldType() {
    return Integer.class;
  }
}
