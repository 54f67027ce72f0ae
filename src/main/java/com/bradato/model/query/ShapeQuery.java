package com.bradato.model.query;

import java.util.Objects;

/**
 * Matches the documents whose point field lies within a shape: one of the geometry shapes
 * (circle, ellipse, polygon, rectangle) of {@code com.bradato.model.geometry}.
 */
@SuppressWarnings("rawtypes")
public class ShapeQuery extends Query {
  private static final long serialVersionUID = 5840215663209871142L;

  private String field;
  private Object shape;

  public ShapeQuery() {
  }

  public String getField() {
    return field;
  }

  public void setField(String field) {
    this.field = field;
  }

  public Object getShape() {
    return shape;
  }

  public void setShape(Object shape) {
    this.shape = shape;
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) {
      return false;
    }
    ShapeQuery other = (ShapeQuery) o;
    return Objects.equals(field, other.field) && Objects.equals(shape, other.shape);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), field, shape);
  }
}
