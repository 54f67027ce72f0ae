/*
 * Field type that BradatoDocument picks for values whose class is exactly Boolean, reporting
 * Boolean as its value type.
 */
package com.bradato.model.document;

/**
 * A field whose values are booleans.
 */
public class BooleanField extends Field<Boolean> {
  private static final long serialVersionUID = -1745213940856014329L;

  public BooleanField(String name) {
    super(name);
  }

  @Override
  public Class<Boolean> getFieldType() {
    return Boolean.class;
  }
}
