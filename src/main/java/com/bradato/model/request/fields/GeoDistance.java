/*
 * Describes the distance between a fixed point and a location expression, reported in the given
 * units; equality requires the same alias, point, units and expression.
 */
package com.bradato.model.request.fields;

import com.bradato.model.geometry.DistanceUnits;

import java.util.Objects;

/**
 * The distance from a point to the location given by an expression, in the given units.
 */
public class GeoDistance extends FieldExpression {
  private static final long serialVersionUID = -5911287413850040932L;

  private final FieldExpression expression;
  private final double latitude;
  private final double longitude;
  private final DistanceUnits distanceUnits;

  /**
   * Latitude precedes longitude in the parameter list, just as in GeoBoost.
   */
  public GeoDistance(FieldExpression expression, double latitude, double longitude, DistanceUnits distanceUnits, String alias) {
    super(alias);
    this.expression = expression;
    this.latitude = latitude;
    this.longitude = longitude;
    this.distanceUnits = distanceUnits;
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

  public DistanceUnits getDistanceUnits() {
    return distanceUnits;
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) {
      return false;
    }
    GeoDistance other = (GeoDistance) o;
    // Coordinates use Double.compare, so NaN equals NaN and 0.0 differs from -0.0, in line with
    // hashCode; the same point measured in other units is a different expression.
    return Double.compare(latitude, other.latitude) == 0
        && Double.compare(longitude, other.longitude) == 0
        && distanceUnits == other.distanceUnits
        && Objects.equals(expression, other.expression);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), expression, latitude, longitude, distanceUnits);
  }
}
