package com.bradato.messages;

import com.bradato.model.document.ResponseDocumentList;
import com.bradato.model.request.Cluster;
import com.bradato.model.request.FacetResponse;
import com.bradato.model.request.QueryFeedback;
import com.bradato.model.request.QueryPlacement;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The reply to a {@link QueryRequest}: the documents found, the facets, feedback and placements,
 * the cluster, timings, and the request answered.
 */
public class QueryResponse extends PlatformMessage {

    private long searchTime = 0;
    private long workflowTime = 0;
    private long resultTime = 0;
    private long highlightTime = 0;
    private long facetTime = 0;
    private List<QueryFeedback> feedback = new ArrayList<QueryFeedback>();
    private List<QueryPlacement> placements = null;
    private ResponseDocumentList documents = null;
    private List<FacetResponse> facets = null;
    private Cluster cluster = null;
    private QueryRequest queryRequest;

    /**
     * @param queryRequest the request answered, may be null
     */
    public QueryResponse(QueryRequest queryRequest) {
        super();
        this.queryRequest = queryRequest;
    }

    /**
     * @return the time the search took, in milliseconds
     */
    public long getSearchTime() {
        return searchTime;
    }

    public void setSearchTime(long searchTime) {
        this.searchTime = searchTime;
    }

    /**
     * @return the time the search workflow took, in milliseconds
     */
    public long getWorkflowTime() {
        return workflowTime;
    }

    public void setWorkflowTime(long workflowTime) {
        this.workflowTime = workflowTime;
    }

    /**
     * @return the number of documents found, which may be more than were returned
     */
    public long getTotalRows() {
        return documents != null ? documents.getNumberFound() : 0;
    }

    /**
     * @return the feedback of the search workflow; never null
     */
    public List<QueryFeedback> getFeedback() {
        return feedback;
    }

    public void addFeedback(QueryFeedback item) {
        feedback.add(item);
    }

    /**
     * Adds feedback.
     * @param stageName the workflow stage that gives it
     * @param messageName the name of the message
     * @param message the text of the message
     */
    public void addFeedback(String stageName, String messageName, String message) {
        addFeedback(new QueryFeedback(stageName, messageName, message));
    }

    /**
     * @return the placements, or null if none was added
     */
    public List<QueryPlacement> getPlacements() {
        return placements;
    }

    public void addPlacement(QueryPlacement placement) {
        if (placements == null) {
            placements = new ArrayList<QueryPlacement>();
        }
        placements.add(placement);
    }

    /**
     * @return the time taken to fetch the documents, in milliseconds
     */
    public long getResultTime() {
        return resultTime;
    }

    public void setResultTime(long resultTime) {
        this.resultTime = resultTime;
    }

    /**
     * @return the time taken to highlight the documents, in milliseconds
     */
    public long getHighlightTime() {
        return highlightTime;
    }

    public void setHighlightTime(long highlightTime) {
        this.highlightTime = highlightTime;
    }

    /**
     * @return the documents returned, or null
     */
    public ResponseDocumentList getDocuments() {
        return documents;
    }

    public void setDocuments(ResponseDocumentList documents) {
        this.documents = documents;
    }

    /**
     * @return the facets, or null if none were set
     */
    public List<FacetResponse> getFacets() {
        return facets;
    }

    public void setFacets(List<FacetResponse> facets) {
        this.facets = facets;
    }

    /**
     * @return the time the facets took, in milliseconds
     */
    public long getFacetTime() {
        return facetTime;
    }

    public void setFacetTime(long facetTime) {
        this.facetTime = facetTime;
    }

    public Cluster getCluster() {
        return cluster;
    }

    public void setCluster(Cluster cluster) {
        this.cluster = cluster;
    }

    /**
     * @return the request answered, or null
     */
    public QueryRequest getQueryRequest() {
        return queryRequest;
    }

    public void setQueryRequest(QueryRequest queryRequest) {
        this.queryRequest = queryRequest;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hash(searchTime, documents);
    }

    @Override
    public boolean equals(Object other) {
        if (!super.equals(other)) {
            return false;
        }
        QueryResponse o = (QueryResponse) other;
        return searchTime == o.searchTime
            && workflowTime == o.workflowTime
            && resultTime == o.resultTime
            && highlightTime == o.highlightTime
            && facetTime == o.facetTime
            && feedback.equals(o.feedback)
            && Objects.equals(placements, o.placements)
            && Objects.equals(documents, o.documents)
            && Objects.equals(facets, o.facets)
            && Objects.equals(cluster, o.cluster)
            && Objects.equals(queryRequest, o.queryRequest);
    }
}
