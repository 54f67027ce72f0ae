/*
 * Describes a radius search around a Point on a named field; the distance is a bare double read in
 * the units held alongside it, which start at kilometers. Equality and hashing cover the field,
 * center, distance and units.
 */
package com.bradato.model.query;

import com.bradato.model.geometry.DistanceUnits;
import com.bradato.model.geometry.Point;

import java.util.Objects;

/**
 * Matches the documents whose point field lies within a distance of a center.
 */
@SuppressWarnings("rawtypes")
public class GeoDistanceQuery extends Query {
  private static final long serialVersionUID = -3319068825742406650L;

  /** The units a new query measures its distance in. */
  public static final DistanceUnits DEFAULT_DISTANCE_UNITS = DistanceUnits.KILOMETERS;

  private String field;
  private Point center;
  /**
   * Read in distanceUnits: a distance of 5 means 5 kilometers by default but 5 miles after
   * setDistanceUnits(MILES); changing the units never converts the number.
   */
  private double distance;
  /**
   * Starts at DEFAULT_DISTANCE_UNITS, so a query whose units are never set measures in kilometers;
   * the setter stores whatever it is given, null included.
   */
  private DistanceUnits distanceUnits = DEFAULT_DISTANCE_UNITS;

  public GeoDistanceQuery() {
  }

  public String getField() {
    return field;
  }

  public void setField(String field) {
    this.field = field;
  }

  public Point getCenter() {
    return center;
  }

  public void setCenter(Point center) {
    this.center = center;
  }

  public double getDistance() {
    return distance;
  }

  public void setDistance(double distance) {
    this.distance = distance;
  }

  public DistanceUnits getDistanceUnits() {
    return distanceUnits;
  }

  public void setDistanceUnits(DistanceUnits distanceUnits) {
    this.distanceUnits = distanceUnits;
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) {
      return false;
    }
    GeoDistanceQuery other = (GeoDistanceQuery) o;
    // Distance is compared with Double.compare and units by identity, so 5 kilometers and 5 miles
    // are unequal; no conversion between units happens here.
    return Objects.equals(field, other.field) && Objects.equals(center, other.center)
        && Double.compare(distance, other.distance) == 0 && Objects.equals(distanceUnits, other.distanceUnits);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), field, center, distance, distanceUnits);
  }
}
