/*
 * Mutable, serializable value object for a circle, filled through its setters after the
 * no-argument constructor, which leaves all three fields at 0.0.
 */
package com.bradato.model.geometry;

import java.io.Serializable;
import java.util.Objects;

/**
 * A circle given by its center and radius.
 */
public class Circle implements Serializable {
  private static final long serialVersionUID = 4455713071374329510L;

  private double centerX;
  private double centerY;
  private double radius;

  public Circle() {
  }

  public double getCenterX() {
    return centerX;
  }

  public void setCenterX(double centerX) {
    this.centerX = centerX;
  }

  public double getCenterY() {
    return centerY;
  }

  public void setCenterY(double centerY) {
    this.centerY = centerY;
  }

  public double getRadius() {
    return radius;
  }

  public void setRadius(double radius) {
    this.radius = radius;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    // Using getClass rather than instanceof means an instance of a subclass never equals a plain
    // Circle.
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    Circle other = (Circle) obj;
    // Double.compare treats NaN as equal to itself and tells 0.0 from -0.0, matching how
    // Objects.hash hashes the boxed values, so equal circles always hash alike; since the setters
    // change these fields, a circle mutated while used as a hash key can no longer be found.
    return Double.compare(centerX, other.centerX) == 0
        && Double.compare(centerY, other.centerY) == 0
        && Double.compare(radius, other.radius) == 0;
  }

  @Override
  public int hashCode() {
    return Objects.hash(centerX, centerY, radius);
  }
}
