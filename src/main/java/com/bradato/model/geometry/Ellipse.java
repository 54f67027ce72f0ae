/*
 * Mutable, serializable value object for a rotated ellipse; the no-argument constructor leaves
 * every field at 0.0, and callers set center, radii and rotation through the setters. Equality and
 * hashing cover all five fields, so two ellipses are equal only when each value matches as
 * Double.compare sees it.
 */
package com.bradato.model.geometry;

import java.io.Serializable;
import java.util.Objects;

/**
 * An ellipse given by its center, its two radii and the angle it is rotated by.
 */
public class Ellipse implements Serializable {
  private static final long serialVersionUID = -6385539437329734014L;

  private double centerX;
  private double centerY;
  private double radiusA;
  private double radiusB;
  private double rotationAngle;

  public Ellipse() {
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

  public double getRadiusA() {
    return radiusA;
  }

  public void setRadiusA(double radiusA) {
    this.radiusA = radiusA;
  }

  public double getRadiusB() {
    return radiusB;
  }

  public void setRadiusB(double radiusB) {
    this.radiusB = radiusB;
  }

  public double getRotationAngle() {
    return rotationAngle;
  }

  public void setRotationAngle(double rotationAngle) {
    this.rotationAngle = rotationAngle;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    // Using getClass rather than instanceof keeps an instance of a subclass from equaling a plain
    // Ellipse.
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    Ellipse other = (Ellipse) obj;
    // Comparing through Double.compare counts NaN as equal to NaN and 0.0 as different from -0.0,
    // the same way the boxed values hash in Objects.hash, so equals and hashCode agree; changing a
    // field through a setter changes the hash as well.
    return Double.compare(centerX, other.centerX) == 0
        && Double.compare(centerY, other.centerY) == 0
        && Double.compare(radiusA, other.radiusA) == 0
        && Double.compare(radiusB, other.radiusB) == 0
        && Double.compare(rotationAngle, other.rotationAngle) == 0;
  }

  @Override
  public int hashCode() {
    return Objects.hash(centerX, centerY, radiusA, radiusB, rotationAngle);
  }
}
