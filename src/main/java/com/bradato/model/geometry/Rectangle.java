/*
 * Mutable, serializable axis-aligned box whose four bounds start at 0.0 and are set one by one;
 * the setters accept any values, so keeping each minimum at or below its maximum is up to the
 * caller.
 */
package com.bradato.model.geometry;

import java.io.Serializable;
import java.util.Objects;

/**
 * An axis-aligned rectangle given by its minimum and maximum corners.
 */
public class Rectangle implements Serializable {
  private static final long serialVersionUID = 2967316386146386232L;

  private double minimumX;
  private double minimumY;
  private double maximumX;
  private double maximumY;

  public Rectangle() {
  }

  public double getMinimumX() {
    return minimumX;
  }

  public void setMinimumX(double minimumX) {
    this.minimumX = minimumX;
  }

  public double getMinimumY() {
    return minimumY;
  }

  public void setMinimumY(double minimumY) {
    this.minimumY = minimumY;
  }

  public double getMaximumX() {
    return maximumX;
  }

  public void setMaximumX(double maximumX) {
    this.maximumX = maximumX;
  }

  public double getMaximumY() {
    return maximumY;
  }

  public void setMaximumY(double maximumY) {
    this.maximumY = maximumY;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    // Using getClass rather than instanceof means an instance of a subclass never equals a plain
    // Rectangle.
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    Rectangle other = (Rectangle) obj;
    // Double.compare counts NaN as equal to NaN and 0.0 as different from -0.0, as the boxed
    // hashing in Objects.hash does, so equal rectangles hash alike; a box with its corners swapped
    // is not equal.
    return Double.compare(minimumX, other.minimumX) == 0
        && Double.compare(minimumY, other.minimumY) == 0
        && Double.compare(maximumX, other.maximumX) == 0
        && Double.compare(maximumY, other.maximumY) == 0;
  }

  @Override
  public int hashCode() {
    return Objects.hash(minimumX, minimumY, maximumX, maximumY);
  }
}
