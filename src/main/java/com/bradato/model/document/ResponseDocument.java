package com.bradato.model.document;

import com.bradato.sdk.search.relevancy.RelevancyFeatureVector;

import java.util.Arrays;
import java.util.List;

/**
 * A document returned by a search, in mode RESULT. It may hold child documents (for example the
 * documents joined to it) and the total number of children, of which only some may be present;
 * -1 means the total is not known.
 */
public class ResponseDocument extends BradatoDocument {
  private static final long serialVersionUID = 4139275926473160935L;

  private long totalChildren = -1;
  private ResponseDocument[] children;
  private RelevancyFeatureVector features;

  /** A result document without an id of its own. */
  public ResponseDocument() {
    this(null);
  }

  public ResponseDocument(String id) {
    super(id);
    setMode(DocumentMode.RESULT);
  }

  /** The total number of children, or -1 if not known. */
  public long getTotalChildren() {
    return totalChildren;
  }

  public void setTotalChildren(long totalChildren) {
    this.totalChildren = totalChildren;
  }

  /** The child documents, or null if there are none. */
  public ResponseDocument[] getChildren() {
    return children;
  }

  public void setChildren(ResponseDocument[] children) {
    this.children = children;
  }

  public int getChildDocumentCount() {
    return children != null ? children.length : 0;
  }

  /** The child documents; empty if there are none. */
  public List<ResponseDocument> getChildDocuments() {
    return children != null ? Arrays.asList(children) : List.of();
  }

  public void addChildDocument(ResponseDocument child) {
    int count = getChildDocumentCount();
    children = children != null ? Arrays.copyOf(children, count + 1) : new ResponseDocument[1];
    children[count] = child;
  }

  /** The relevancy features of the document, or null. */
  public RelevancyFeatureVector getFeatures() {
    return features;
  }

  public void setFeatures(RelevancyFeatureVector features) {
    this.features = features;
  }

  /** Sets the children from a list; null leaves no children. */
  public void setChildDocuments(List<ResponseDocument> children) {
    this.children = children != null ? children.toArray(new ResponseDocument[children.size()]) : null;
  }

  @Override
  public boolean equals(Object obj) {
    if (!super.equals(obj)) {
      return false;
    }
    ResponseDocument other = (ResponseDocument) obj;
    return totalChildren == other.totalChildren && Arrays.equals(children, other.children);
  }

  @Override
  public int hashCode() {
    return 31 * super.hashCode() + 31 * Long.hashCode(totalChildren) + Arrays.hashCode(children);
  }
}
