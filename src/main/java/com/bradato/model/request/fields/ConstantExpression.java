package com.bradato.model.request.fields;

import java.util.Date;
import java.util.Objects;

/**
 * A constant value of one of the given types. A DATE value is a Long of epoch milliseconds or a
 * {@link Date}; the two compare equal when they give the same instant.
 */
public class ConstantExpression extends FieldExpression {
  private static final long serialVersionUID = -1047705318243260619L;

  /**
   * The type of the value: STRING a String, DATE a Long or Date, POINT a geometry Point, INTEGER
   * to DECIMAL an Integer, Long, Float, Double, Boolean or BigDecimal.
   */
  public enum Type {
    STRING,
    DATE,
    POINT,
    INTEGER,
    LONG,
    FLOAT,
    DOUBLE,
    BOOLEAN,
    DECIMAL
  }

  private final Type type;
  private final Object value;

  public ConstantExpression(Type type, Object value, String alias) {
    super(alias);
    this.type = type;
    this.value = value;
  }

  public Type getType() {
    return type;
  }

  public Object getValue() {
    return value;
  }

  /**
   * The value as compared: a Date as its epoch milliseconds.
   */
  private Object comparableValue() {
    return value instanceof Date ? Long.valueOf(((Date) value).getTime()) : value;
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) {
      return false;
    }
    ConstantExpression other = (ConstantExpression) o;
    return type == other.type && Objects.equals(comparableValue(), other.comparableValue());
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), type, comparableValue());
  }
}
