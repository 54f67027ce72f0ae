package com.bradato.model.geometry;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A polygon given by its vertices in order. The coordinates are kept in two growing arrays, so
 * a vertex is read by index without creating Point objects.
 */
public class Polygon implements Serializable {
  private static final long serialVersionUID = -1846243457412340977L;

  private static final int DEFAULT_CAPACITY = 8;

  private double[] xs;
  private double[] ys;
  private int size;

  public Polygon() {
    this(DEFAULT_CAPACITY);
  }

  /**
   * @param capacity the number of vertices room is made for at first; more may be added
   */
  public Polygon(int capacity) {
    xs = new double[capacity];
    ys = new double[capacity];
  }

  /** The number of vertices. */
  public int size() {
    return size;
  }

  /** The x coordinate of vertex i; i is not checked against {@link #size()}. */
  public double fastGetX(int i) {
    return xs[i];
  }

  /** The y coordinate of vertex i; i is not checked against {@link #size()}. */
  public double fastGetY(int i) {
    return ys[i];
  }

  /** Appends a vertex. */
  public void addPoint(double x, double y) {
    if (size == xs.length) {
      int capacity = Math.max(DEFAULT_CAPACITY, xs.length * 2);
      xs = Arrays.copyOf(xs, capacity);
      ys = Arrays.copyOf(ys, capacity);
    }
    xs[size] = x;
    ys[size] = y;
    size++;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    Polygon other = (Polygon) obj;
    return size == other.size
        && Arrays.equals(xs, 0, size, other.xs, 0, size)
        && Arrays.equals(ys, 0, size, other.ys, 0, size);
  }

  @Override
  public int hashCode() {
    int result = size;
    for (int i = 0; i < size; i++) {
      result = 31 * result + Double.hashCode(xs[i]);
      result = 31 * result + Double.hashCode(ys[i]);
    }
    return result;
  }
}
