/*
 * Holds a location expression and a reference point as latitude and longitude; equality and
 * hashing cover all three together with the alias.
 */
package com.bradato.model.request.fields;

import java.util.Objects;

/**
 * A boost that grows as the location given by an expression comes nearer to a point.
 */
public class GeoBoost extends FieldExpression {
  private static final long serialVersionUID = 2313898705529314480L;

  private final FieldExpression expression;
  private final double latitude;
  private final double longitude;

  /**
   * Latitude comes before longitude; swapping them silently names another point.
   */
  public GeoBoost(FieldExpression expression, double latitude, double longitude, String alias) {
    super(alias);
    this.expression = expression;
    this.latitude = latitude;
    this.longitude = longitude;
  }

  public FieldExpression getExpression() {
    return expression;
  }

  public double getLatitude() {
    return latitude;
  }

  public double getLongitude() {
    return longitude;
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) {
      return false;
    }
    GeoBoost other = (GeoBoost) o;
    // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, consistent with
    // the boxed values hashed below.
    return Double.compare(latitude, other.latitude) == 0
        && Double.compare(longitude, other.longitude) == 0
        && Objects.equals(expression, other.expression);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), expression, latitude, longitude);
  }
}
