/*
 * Holds Point values; BradatoDocument tests the class with equals, so a value of a Point subclass
 * gets an ObjectField instead.
 */
package com.bradato.model.document;

import com.bradato.model.geometry.Point;

/**
 * A field whose values are points.
 */
public class PointField extends Field<Point> {
  private static final long serialVersionUID = -2087417632212203449L;

  public PointField(String name) {
    super(name);
  }

  @Override
  public Class<Point> getFieldType() {
    return Point.class;
  }
}
