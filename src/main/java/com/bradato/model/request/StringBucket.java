package com.bradato.model.request;

/**
 * A bucket of the documents that share a term; the term is the label.
 */
public class StringBucket extends FacetBucket {
  private static final long serialVersionUID = 1593358916416305587L;

  public StringBucket(String field, String label, long count) {
    super(field, label, count);
  }

  /**
   * A bucket of no particular field.
   */
  public StringBucket(String label, long count) {
    this(null, label, count);
  }
}
