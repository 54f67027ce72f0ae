package com.bradato.model.geometry;

import java.io.Serializable;

/**
 * A point on a plane, or a geographic location with x as the longitude and y as the latitude.
 * Points compare by x, then by y. The hex form written by {@link #toHexString()} keeps every bit
 * of both coordinates and is read back by {@link #valueOf(String)}.
 */
public class Point implements Comparable<Point>, Serializable {
  private static final long serialVersionUID = -2318470621497304455L;

  /** Separates the two coordinates in the hex form. */
  private static final char SEPARATOR = ',';

  private final double x;
  private final double y;

  public Point(double x, double y) {
    this.x = x;
    this.y = y;
  }

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }

  /** The longitude, which is the x coordinate. */
  public double getLongitude() {
    return x;
  }

  /** The latitude, which is the y coordinate. */
  public double getLatitude() {
    return y;
  }

  /**
   * Both coordinates as exact hex doubles, x first, separated by a comma, e.g. "0x1.0p0,0x1.8p1".
   */
  public String toHexString() {
    return Double.toHexString(x) + SEPARATOR + Double.toHexString(y);
  }

  /**
   * Parses the form written by {@link #toHexString()}. Decimal coordinates such as "1.5,2" are
   * accepted too.
   *
   * @throws IllegalArgumentException if the text is not two comma separated numbers
   */
  public static Point valueOf(String text) {
    int sep = text.indexOf(SEPARATOR);
    if (sep < 0 || text.indexOf(SEPARATOR, sep + 1) >= 0) {
      throw new IllegalArgumentException("Not a point: " + text);
    }
    return new Point(Double.parseDouble(text.substring(0, sep).trim()),
        Double.parseDouble(text.substring(sep + 1).trim()));
  }

  @Override
  public int compareTo(Point other) {
    int result = Double.compare(x, other.x);
    return result != 0 ? result : Double.compare(y, other.y);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof Point)) {
      return false;
    }
    Point other = (Point) obj;
    return Double.compare(x, other.x) == 0 && Double.compare(y, other.y) == 0;
  }

  @Override
  public int hashCode() {
    return 31 * Double.hashCode(x) + Double.hashCode(y);
  }

  @Override
  public String toString() {
    return "(" + x + ", " + y + ")";
  }
}
