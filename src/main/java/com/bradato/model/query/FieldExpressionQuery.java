/*
 * Query node holding one field expression; it does not override clone, so a clone relies on the
 * inherited clone for the field.
 */
package com.bradato.model.query;

import com.bradato.model.request.fields.FieldExpression;

import java.util.Objects;

/**
 * Matches the documents for which a field expression holds.
 */
@SuppressWarnings("rawtypes")
public class FieldExpressionQuery extends Query {
  private static final long serialVersionUID = 6630182745091273356L;

  private FieldExpression field;

  public FieldExpressionQuery() {
  }

  public FieldExpression getField() {
    return field;
  }

  public void setField(FieldExpression field) {
    this.field = field;
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) {
      return false;
    }
    // Objects.equals lets two queries with no field set compare equal.
    return Objects.equals(field, ((FieldExpressionQuery) o).field);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), field);
  }
}
