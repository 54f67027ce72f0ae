package com.bradato.model.query.phrase;

/**
 * A term that also matches terms spelled similarly.
 */
public class FuzzyTerm extends Term {
  private static final long serialVersionUID = 6650981423078836095L;

  public FuzzyTerm() {
  }
}
