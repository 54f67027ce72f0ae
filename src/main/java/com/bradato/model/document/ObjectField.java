package com.bradato.model.document;

/**
 * A field whose values may be of any type, for values no other field type fits.
 */
public class ObjectField extends Field<Object> {
  private static final long serialVersionUID = -496263150327108421L;

  public ObjectField(String name) {
    super(name);
  }

  @Override
  public Class<Object> getFieldType() {
    return Object.class;
  }
}
