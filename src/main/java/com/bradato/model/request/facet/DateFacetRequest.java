package com.bradato.model.request.facet;

import com.bradato.model.request.FacetRequest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A facet over a date field, with one bucket for each interval of the given lengths.
 */
public class DateFacetRequest extends FacetRequest {
  private static final long serialVersionUID = -7419913564470367296L;

  /** The unit of an interval. */
  public enum DateFacetResolution {
    YEAR, MONTH, DAY, HOUR, MINUTE, SECOND
  }

  /**
   * An interval length: a number of steps of a unit.
   */
  public static class DateFacetInterval implements Serializable {
    private static final long serialVersionUID = 4936606498117040946L;

    private final DateFacetResolution resolution;
    private final int step;

    public DateFacetInterval(DateFacetResolution resolution, int step) {
      this.resolution = resolution;
      this.step = step;
    }

    public DateFacetResolution getResolution() {
      return resolution;
    }

    public int getStep() {
      return step;
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof DateFacetInterval)) {
        return false;
      }
      DateFacetInterval other = (DateFacetInterval) o;
      return resolution == other.resolution && step == other.step;
    }

    @Override
    public int hashCode() {
      return Objects.hash(resolution, step);
    }
  }

  private ArrayList<DateFacetInterval> intervals = new ArrayList<>();

  public DateFacetRequest(String field) {
    super(field);
  }

  public List<DateFacetInterval> getIntervals() {
    return intervals;
  }

  public void setIntervals(List<DateFacetInterval> intervals) {
    this.intervals = new ArrayList<>(intervals);
  }

  /**
   * A copy with its own list of intervals; the intervals, which do not change, are shared.
   */
  @SuppressWarnings("unchecked")
  @Override
  public DateFacetRequest clone() {
    DateFacetRequest clone = (DateFacetRequest) super.clone();
    clone.intervals = (ArrayList<DateFacetInterval>) intervals.clone();
    return clone;
  }

  @Override
  public boolean equals(Object o) {
    return super.equals(o) && intervals.equals(((DateFacetRequest) o).intervals);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), intervals);
  }
}
