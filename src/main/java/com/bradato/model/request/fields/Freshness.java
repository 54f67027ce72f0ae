package com.bradato.model.request.fields;

import com.bradato.model.TimeResolution;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * A boost by the age of the value of a date expression: the age is measured from the center date,
 * rounded to the center resolution, and shaped by the ranges and the decay. The default date stands
 * in for documents that have no date.
 */
public class Freshness extends FieldExpression {
  private static final long serialVersionUID = -3408876220944196311L;

  /** The center resolution of a new Freshness. */
  public static final TimeResolution DEFAULT_CENTER_RESOLUTION = TimeResolution.MINUTES;

  private final FieldExpression expression;
  private Date center;
  private Date defaultValue;
  private TimeResolution centerResolution = DEFAULT_CENTER_RESOLUTION;
  private double decay = 0.085;
  private List<FreshnessRange> ranges = new ArrayList<FreshnessRange>();

  public Freshness(FieldExpression expression, String alias) {
    super(alias);
    this.expression = expression;
  }

  public FieldExpression getExpression() {
    return expression;
  }

  public Date getCenter() {
    return center;
  }

  public void setCenter(Date center) {
    this.center = center;
  }

  public Date getDefault() {
    return defaultValue;
  }

  public void setDefault(Date defaultValue) {
    this.defaultValue = defaultValue;
  }

  public TimeResolution getCenterResolution() {
    return centerResolution;
  }

  public void setCenterResolution(TimeResolution centerResolution) {
    this.centerResolution = centerResolution;
  }

  public double getDecay() {
    return decay;
  }

  public void setDecay(double decay) {
    this.decay = decay;
  }

  /**
   * @return the ranges, never null
   */
  public List<FreshnessRange> getRanges() {
    return ranges;
  }

  public void setRanges(List<FreshnessRange> ranges) {
    this.ranges = ranges;
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) {
      return false;
    }
    Freshness other = (Freshness) o;
    return Double.compare(decay, other.decay) == 0
        && centerResolution == other.centerResolution
        && Objects.equals(center, other.center)
        && Objects.equals(defaultValue, other.defaultValue)
        && Objects.equals(ranges, other.ranges)
        && Objects.equals(expression, other.expression);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), expression, center, defaultValue, centerResolution, decay, ranges);
  }
}
