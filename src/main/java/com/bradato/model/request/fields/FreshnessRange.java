/*
 * Defines one segment of a freshness curve: a fixed age bound, a time unit and three coefficients
 * set after construction; with all coefficients still zero the segment yields zero at every age.
 */
package com.bradato.model.request.fields;

import com.bradato.model.TimeResolution;

import java.io.Serializable;
import java.util.Objects;

/**
 * One piece of a {@link Freshness} curve: for an age of up to the maximum delta (counted in the
 * time unit) the value is quadratic * age^2 + linear * age + constant.
 */
public class FreshnessRange implements Serializable {
  private static final long serialVersionUID = 3915442072816893507L;

  /** The time unit of a new range. */
  public static final TimeResolution DEFAULT_RESOLUTION = TimeResolution.DAYS;

  private final long maxDelta;
  private TimeResolution timeUnit = DEFAULT_RESOLUTION;
  /**
   * With quadratic 0, linear -0.1 and constant 1, an age of 3 units gives 0 * 9 - 0.1 * 3 + 1 =
   * 0.7.
   */
  private double quadraticCoefficient;
  private double linearCoefficient;
  private double constant;

  public FreshnessRange(long maxDelta) {
    this.maxDelta = maxDelta;
  }

  public long getMaxDelta() {
    return maxDelta;
  }

  public TimeResolution getTimeUnit() {
    return timeUnit;
  }

  public void setTimeUnit(TimeResolution timeUnit) {
    this.timeUnit = timeUnit;
  }

  public double getQuadraticCoefficient() {
    return quadraticCoefficient;
  }

  public void setQuadraticCoefficient(double quadraticCoefficient) {
    this.quadraticCoefficient = quadraticCoefficient;
  }

  public double getLinearCoefficient() {
    return linearCoefficient;
  }

  public void setLinearCoefficient(double linearCoefficient) {
    this.linearCoefficient = linearCoefficient;
  }

  public double getConstant() {
    return constant;
  }

  public void setConstant(double constant) {
    this.constant = constant;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // An instanceof test, unlike the getClass test in FieldExpression, also accepts instances of
    // subclasses.
    if (!(o instanceof FreshnessRange)) {
      return false;
    }
    FreshnessRange other = (FreshnessRange) o;
    // Double.compare rather than == makes NaN equal to NaN and tells 0.0 from -0.0, matching how
    // the boxed doubles in hashCode behave.
    return maxDelta == other.maxDelta
        && timeUnit == other.timeUnit
        && Double.compare(quadraticCoefficient, other.quadraticCoefficient) == 0
        && Double.compare(linearCoefficient, other.linearCoefficient) == 0
        && Double.compare(constant, other.constant) == 0;
  }

  @Override
  public int hashCode() {
    // The unit and coefficients are mutable and hashed, so changing one while the range sits in a
    // hash set or map loses it there.
    return Objects.hash(maxDelta, timeUnit, quadraticCoefficient, linearCoefficient, constant);
  }
}
