package com.bradato.model.document;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * The documents of one page of search results, with the number of documents found in all, the
 * highest score and the offset of the page's first document in the whole result.
 */
public class ResponseDocumentList implements Iterable<ResponseDocument>, Serializable {
  private static final long serialVersionUID = -8730614390529416781L;

  private final List<ResponseDocument> documents = new ArrayList<ResponseDocument>();
  private int numberFound;
  private float maxScore;
  private long offset;

  public ResponseDocumentList() {
  }

  /** Appends a document. */
  public void add(ResponseDocument doc) {
    documents.add(doc);
  }

  /** The document at that index of this page. */
  public ResponseDocument get(int index) {
    return documents.get(index);
  }

  /** The number of documents in this page. */
  public int size() {
    return documents.size();
  }

  @Override
  public Iterator<ResponseDocument> iterator() {
    return documents.iterator();
  }

  /** The number of documents found in all, which may be more than this page holds. */
  public int getNumberFound() {
    return numberFound;
  }

  public void setNumberFound(int numberFound) {
    this.numberFound = numberFound;
  }

  public float getMaxScore() {
    return maxScore;
  }

  public void setMaxScore(float maxScore) {
    this.maxScore = maxScore;
  }

  /** The position of this page's first document in the whole result. */
  public long getOffset() {
    return offset;
  }

  public void setOffset(long offset) {
    this.offset = offset;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    ResponseDocumentList other = (ResponseDocumentList) obj;
    return numberFound == other.numberFound
        && Float.compare(maxScore, other.maxScore) == 0
        && offset == other.offset
        && documents.equals(other.documents);
  }

  @Override
  public int hashCode() {
    return Objects.hash(documents, numberFound, maxScore, offset);
  }
}
