package com.bradato.model.request;

import com.bradato.model.request.facet.ShallowMode;

import java.io.Serializable;
import java.util.Objects;

/**
 * A request for a facet over a field: its name, how its buckets are sorted and limited, and
 * whether statistics are computed. A facet may have a child facet, computed over the documents of
 * each of its buckets.
 */
public class FacetRequest implements Serializable, Cloneable {
  private static final long serialVersionUID = -3787011587213489624L;

  /** What the buckets are sorted by. */
  public enum SortBy {
    COUNT, VALUE
  }

  public static final SortBy DEFAULT_SORT_BY = SortBy.COUNT;
  public static final Sort.SortOrder DEFAULT_PRIMARY_SORT = Sort.SortOrder.DESCENDING;
  public static final Sort.SortOrder DEFAULT_SECONDARY_SORT = Sort.SortOrder.ASCENDING;
  public static final ShallowMode DEFAULT_SAMPLE_MODE = ShallowMode.OFF;

  private String name;
  private String field;
  private SortBy sortBy = DEFAULT_SORT_BY;
  private Sort.SortOrder primarySortOrder = DEFAULT_PRIMARY_SORT;
  private Sort.SortOrder secondarySortOrder = DEFAULT_SECONDARY_SORT;
  private boolean calculateStatistics;
  private boolean facetTokens;
  private boolean facetFinder;
  private Integer maxBuckets;
  private Integer minBucketCount;
  private Integer distributedMaxBuckets;
  private Integer distributedMinBucketCount;
  private ShallowMode shallowMode = DEFAULT_SAMPLE_MODE;
  // 512 KiB
  private long maxMemoryUsage = 524288L;
  private FacetRequest childFacet;

  /**
   * A facet over the field, named after it.
   */
  public FacetRequest(String field) {
    this.name = field;
    this.field = field;
  }

  /**
   * @return the name the response of this facet carries
   */
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getField() {
    return field;
  }

  public void setField(String field) {
    this.field = field;
  }

  public SortBy getSortBy() {
    return sortBy;
  }

  public Sort.SortOrder getPrimarySortOrder() {
    return primarySortOrder;
  }

  public Sort.SortOrder getSecondarySortOrder() {
    return secondarySortOrder;
  }

  /**
   * @param sortBy what the buckets are sorted by
   * @param primary the order of that sort
   * @param secondary the order of the buckets that tie on it
   */
  public void setSortOrder(SortBy sortBy, Sort.SortOrder primary, Sort.SortOrder secondary) {
    this.sortBy = sortBy;
    this.primarySortOrder = primary;
    this.secondarySortOrder = secondary;
  }

  public boolean isCalculateStatistics() {
    return calculateStatistics;
  }

  public void setCalculateStatistics(boolean calculateStatistics) {
    this.calculateStatistics = calculateStatistics;
  }

  public boolean isFacetTokens() {
    return facetTokens;
  }

  public void setFacetTokens(boolean facetTokens) {
    this.facetTokens = facetTokens;
  }

  public boolean isFacetFinder() {
    return facetFinder;
  }

  public void setFacetFinder(boolean facetFinder) {
    this.facetFinder = facetFinder;
  }

  /**
   * @return the maximum number of buckets, or null for the engine's default
   */
  public Integer getRawMaxBuckets() {
    return maxBuckets;
  }

  public void setMaxBuckets(int maxBuckets) {
    this.maxBuckets = maxBuckets;
  }

  /**
   * @return the least count of a bucket returned, or null for the engine's default
   */
  public Integer getRawMinBucketCount() {
    return minBucketCount;
  }

  public void setMinBucketCount(int minBucketCount) {
    this.minBucketCount = minBucketCount;
  }

  /**
   * @return the maximum number of buckets each node of a distributed search returns, or null for
   *         the engine's default
   */
  public Integer getRawDistributedMaxBuckets() {
    return distributedMaxBuckets;
  }

  public void setDistributedMaxBuckets(int distributedMaxBuckets) {
    this.distributedMaxBuckets = distributedMaxBuckets;
  }

  /**
   * @return the least count of a bucket each node of a distributed search returns, or null for
   *         the engine's default
   */
  public Integer getRawDistributedMinBucketCount() {
    return distributedMinBucketCount;
  }

  public void setDistributedMinBucketCount(int distributedMinBucketCount) {
    this.distributedMinBucketCount = distributedMinBucketCount;
  }

  public ShallowMode getShallowMode() {
    return shallowMode;
  }

  public void setShallowMode(ShallowMode shallowMode) {
    this.shallowMode = shallowMode;
  }

  /**
   * @return the memory the facet may use, in bytes; 524288 by default
   */
  public long getMaxMemoryUsage() {
    return maxMemoryUsage;
  }

  public void setMaxMemoryUsage(long maxMemoryUsage) {
    this.maxMemoryUsage = maxMemoryUsage;
  }

  /**
   * @return the facet computed over the documents of each bucket, or null
   */
  public FacetRequest getChildFacet() {
    return childFacet;
  }

  public void setChildFacet(FacetRequest childFacet) {
    this.childFacet = childFacet;
  }

  /**
   * A copy with its own child facet; subclasses also copy what they hold.
   */
  @Override
  public FacetRequest clone() {
    try {
      FacetRequest clone = (FacetRequest) super.clone();
      clone.childFacet = childFacet != null ? childFacet.clone() : null;
      return clone;
    } catch (CloneNotSupportedException e) {
      // Cannot happen: FacetRequest implements Cloneable.
      throw new IllegalStateException(e);
    }
  }

  /**
   * Equal if of the same class with the same settings; subclasses add their own state.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    FacetRequest other = (FacetRequest) o;
    return Objects.equals(name, other.name) && Objects.equals(field, other.field) && sortBy == other.sortBy
        && primarySortOrder == other.primarySortOrder && secondarySortOrder == other.secondarySortOrder
        && calculateStatistics == other.calculateStatistics && facetTokens == other.facetTokens
        && facetFinder == other.facetFinder && Objects.equals(maxBuckets, other.maxBuckets)
        && Objects.equals(minBucketCount, other.minBucketCount)
        && Objects.equals(distributedMaxBuckets, other.distributedMaxBuckets)
        && Objects.equals(distributedMinBucketCount, other.distributedMinBucketCount)
        && shallowMode == other.shallowMode && maxMemoryUsage == other.maxMemoryUsage
        && Objects.equals(childFacet, other.childFacet);
  }

  @Override
  public int hashCode() {
    return Objects.hash(getClass().getName(), name, field, sortBy, primarySortOrder, secondarySortOrder,
        calculateStatistics, facetTokens, facetFinder, maxBuckets, minBucketCount, distributedMaxBuckets,
        distributedMinBucketCount, shallowMode, maxMemoryUsage, childFacet);
  }
}
