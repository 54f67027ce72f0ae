package com.bradato.model.request.fields;

import com.bradato.model.TimeResolution;
import com.bradato.model.schema.SchemaField;

import java.util.Objects;

/**
 * The value of an expression converted to another type. A date cast to a number counts in the date
 * resolution; the scale is the number of decimal places kept for a decimal.
 */
public class Cast extends FieldExpression {
  private static final long serialVersionUID = 1529687392601832874L;

  private final FieldExpression expression;
  private final SchemaField.Type type;
  private final TimeResolution dateResolution;
  private int scale = 0;

  public Cast(FieldExpression expression, SchemaField.Type type, TimeResolution dateResolution, String alias) {
    super(alias);
    this.expression = expression;
    this.type = type;
    this.dateResolution = dateResolution;
  }

  public FieldExpression getExpression() {
    return expression;
  }

  public SchemaField.Type getType() {
    return type;
  }

  public TimeResolution getDateResolution() {
    return dateResolution;
  }

  public int getScale() {
    return scale;
  }

  public void setScale(int scale) {
    this.scale = scale;
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) {
      return false;
    }
    Cast other = (Cast) o;
    return scale == other.scale
        && dateResolution == other.dateResolution
        && Objects.equals(type, other.type)
        && Objects.equals(expression, other.expression);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), expression, type, dateResolution, scale);
  }
}
