package com.bradato.model.request;

import com.bradato.model.query.Query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * A cluster of results: a label, the filter that selects its documents, the ids of those documents
 * and its sub-clusters.
 */
@SuppressWarnings("rawtypes")
public class Cluster implements Iterable<String>, Serializable {
  private static final long serialVersionUID = 4707683624950338712L;

  private final String label;
  private Query filter;
  private final List<String> documents = new ArrayList<>();
  private final List<Cluster> children = new ArrayList<>();

  public Cluster(String label) {
    this.label = label;
  }

  public String getLabel() {
    return label;
  }

  /**
   * @return the query that selects the documents of this cluster, or null
   */
  public Query getFilter() {
    return filter;
  }

  public void setFilter(Query filter) {
    this.filter = filter;
  }

  /**
   * Adds the id of a document of this cluster.
   */
  public void addDocument(String id) {
    documents.add(id);
  }

  /**
   * @return the ids of the documents of this cluster
   */
  @Override
  public Iterator<String> iterator() {
    return documents.iterator();
  }

  public List<Cluster> getChildren() {
    return children;
  }

  public void addCluster(Cluster child) {
    children.add(child);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Cluster)) {
      return false;
    }
    Cluster other = (Cluster) o;
    return Objects.equals(label, other.label) && Objects.equals(filter, other.filter)
        && documents.equals(other.documents) && children.equals(other.children);
  }

  @Override
  public int hashCode() {
    return Objects.hash(label, filter, documents, children);
  }
}
