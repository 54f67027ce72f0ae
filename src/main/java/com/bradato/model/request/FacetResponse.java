package com.bradato.model.request;

import com.bradato.model.request.facet.FacetBuckets;
import com.bradato.model.request.facet.FacetStatistics;
import com.bradato.sdk.search.facet.FacetFilter;

import java.util.Objects;

/**
 * The response to a facet request: the buckets with their counts, the total count, the time taken,
 * the statistics if they were asked for, or the reason the facet failed.
 */
public class FacetResponse extends FacetBuckets {
  private static final long serialVersionUID = -2191669812780620014L;

  private String failureMessage;
  private long totalCount;
  private long facetTime;
  private FacetStatistics statistics;

  /**
   * A response over the field, named after it.
   */
  public FacetResponse(String name) {
    this(name, name);
  }

  public FacetResponse(String name, String field) {
    setName(name);
    setField(field);
  }

  /**
   * @return the display name the response was given, or null; what is serialized
   */
  public static String getDisplayName(FacetResponse facet) {
    return facet.getDisplayName();
  }

  /**
   * @return why the facet could not be computed, or null
   */
  public String getFailureMessage() {
    return failureMessage;
  }

  public void setFailureMessage(String failureMessage) {
    this.failureMessage = failureMessage;
  }

  /**
   * @return the number of documents counted
   */
  public long getTotalCount() {
    return totalCount;
  }

  public void setTotalCount(long totalCount) {
    this.totalCount = totalCount;
  }

  /**
   * @return the time the facet took, in milliseconds
   */
  public long getFacetTime() {
    return facetTime;
  }

  public void setFacetTime(long facetTime) {
    this.facetTime = facetTime;
  }

  /**
   * @return the statistics over the values, or null
   */
  public FacetStatistics getStatistics() {
    return statistics;
  }

  public void setStatistics(FacetStatistics statistics) {
    this.statistics = statistics;
  }

  /**
   * The filter, on this facet's name, that selects the documents of the bucket: its range for a
   * range bucket, its value for a numeric bucket, else its label.
   */
  public FacetFilter getFacetFilter(FacetBucket bucket) {
    if (bucket instanceof RangeBucket) {
      RangeBucket range = (RangeBucket) bucket;
      return new FacetFilter(getName(), toString(range.getLowerValue()), toString(range.getUpperValue()),
          bucket.getCount());
    }
    if (bucket instanceof NumericBucket) {
      return new FacetFilter(getName(), toString(((NumericBucket) bucket).getSortValue()), bucket.getCount());
    }
    return new FacetFilter(getName(), bucket.getLabel(), bucket.getCount());
  }

  private static String toString(Object value) {
    return value != null ? value.toString() : null;
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) {
      return false;
    }
    FacetResponse other = (FacetResponse) o;
    return Objects.equals(failureMessage, other.failureMessage) && totalCount == other.totalCount
        && facetTime == other.facetTime && Objects.equals(statistics, other.statistics);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), failureMessage, totalCount, facetTime, statistics);
  }
}
