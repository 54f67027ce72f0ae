/*
 * Collects the parts of a query response other than its documents as mutable state that callers
 * fill through setters and add methods. Feedback starts as an empty list. Placements and facets
 * stay null until a placement is added or a facet list is set, so readers must allow for null on
 * those two. Equality and hash code cover every field.
 */
package com.bradato.model.request;

import com.bradato.messages.QueryRequest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The parts of a query response other than its documents: timings, feedback, placements, facets,
 * the cluster and the request answered.
 */
public class QueryResponseInfo implements Serializable {
  private static final long serialVersionUID = -3400531780372874934L;

  private long searchTime;
  private long resultTime;
  private long highlightTime;
  private long facetTime;
  /**
   * Final and created with the object, so getFeedback never returns null.
   */
  private final List<QueryFeedback> feedback = new ArrayList<>();
  /**
   * Null until the first addPlacement call, which keeps "none added" apart from a list.
   */
  private List<QueryPlacement> placements;
  private List<FacetResponse> facets;
  private Cluster cluster;
  private QueryRequest queryRequest;

  public long getSearchTime() {
    return searchTime;
  }

  public void setSearchTime(long searchTime) {
    this.searchTime = searchTime;
  }

  public long getResultTime() {
    return resultTime;
  }

  public void setResultTime(long resultTime) {
    this.resultTime = resultTime;
  }

  public long getHighlightTime() {
    return highlightTime;
  }

  public void setHighlightTime(long highlightTime) {
    this.highlightTime = highlightTime;
  }

  public long getFacetTime() {
    return facetTime;
  }

  public void setFacetTime(long facetTime) {
    this.facetTime = facetTime;
  }

  public List<QueryFeedback> getFeedback() {
    // Returns the internal list itself, so changes made through it change this object.
    return feedback;
  }

  public void addFeedback(QueryFeedback item) {
    feedback.add(item);
  }

  /**
   * @return the placements, or null if none was added
   */
  public List<QueryPlacement> getPlacements() {
    return placements;
  }

  public void addPlacement(QueryPlacement placement) {
    // Creates the list on the first placement only. Afterwards getPlacements returns that same
    // list.
    if (placements == null) {
      placements = new ArrayList<>();
    }
    placements.add(placement);
  }

  /**
   * @return the facets, or null if none were set
   */
  public List<FacetResponse> getFacets() {
    return facets;
  }

  public void setFacets(List<FacetResponse> facets) {
    // Keeps the caller's list reference, so later changes to that list show here.
    this.facets = facets;
  }

  public Cluster getCluster() {
    return cluster;
  }

  public void setCluster(Cluster cluster) {
    this.cluster = cluster;
  }

  public QueryRequest getQueryRequest() {
    return queryRequest;
  }

  public void setQueryRequest(QueryRequest queryRequest) {
    this.queryRequest = queryRequest;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // The instanceof test lets a subclass instance compare equal to this class.
    if (!(o instanceof QueryResponseInfo)) {
      return false;
    }
    QueryResponseInfo other = (QueryResponseInfo) o;
    // Placements and facets are compared null-safely. An info whose placements are still null
    // differs from one whose placement list was emptied through the getter.
    return searchTime == other.searchTime && resultTime == other.resultTime
        && highlightTime == other.highlightTime && facetTime == other.facetTime
        && feedback.equals(other.feedback) && Objects.equals(placements, other.placements)
        && Objects.equals(facets, other.facets) && Objects.equals(cluster, other.cluster)
        && Objects.equals(queryRequest, other.queryRequest);
  }

  @Override
  public int hashCode() {
    // Hashes the same nine fields that equals compares.
    return Objects.hash(searchTime, resultTime, highlightTime, facetTime, feedback, placements, facets,
        cluster, queryRequest);
  }
}
