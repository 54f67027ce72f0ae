/*
 * Holds String values, which BradatoDocument picks it for, and getEstimatedSize counts each at two
 * bytes per character.
 */
package com.bradato.model.document;

/**
 * A field whose values are strings.
 */
public class StringField extends Field<String> {
  private static final long serialVersionUID = 6135582263580153201L;

  public StringField(String name) {
    super(name);
  }

  @Override
  public Class<String> getFieldType() {
    return String.class;
  }
}
