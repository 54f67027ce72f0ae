package com.bradato.model.query;

import java.util.Objects;

/**
 * Follows links between documents: starting from what its query matches, it matches the documents
 * whose id field holds a value of the link field of a matched document.
 */
@SuppressWarnings("rawtypes")
public class GraphQuery extends Query {
  private static final long serialVersionUID = 1750624098117394521L;

  private String linkField;
  private String idField;
  private Query query;

  public GraphQuery() {
  }

  public String getLinkField() {
    return linkField;
  }

  public void setLinkField(String linkField) {
    this.linkField = linkField;
  }

  public String getIdField() {
    return idField;
  }

  public void setIdField(String idField) {
    this.idField = idField;
  }

  public Query getQuery() {
    return query;
  }

  public void setQuery(Query query) {
    this.query = query;
  }

  @Override
  public GraphQuery clone() {
    GraphQuery clone = (GraphQuery) super.clone();
    clone.query = copyOf(query);
    return clone;
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) {
      return false;
    }
    GraphQuery other = (GraphQuery) o;
    return Objects.equals(linkField, other.linkField) && Objects.equals(idField, other.idField)
        && Objects.equals(query, other.query);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), linkField, idField, query);
  }
}
