/*
 * Names one stored field of the document to return, optionally under an alias; two instances are
 * equal when field name and alias both match.
 */
package com.bradato.model.request.fields;

import java.util.Objects;

/**
 * The stored value of a field of the document.
 */
public class StoredField extends FieldExpression {
  private static final long serialVersionUID = 8134120581176640112L;

  private final String fieldName;

  public StoredField(String fieldName, String alias) {
    super(alias);
    this.fieldName = fieldName;
  }

  public String getFieldName() {
    return fieldName;
  }

  @Override
  public boolean equals(Object o) {
    // A null field name equals only another null.
    return super.equals(o) && Objects.equals(fieldName, ((StoredField) o).fieldName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), fieldName);
  }
}
