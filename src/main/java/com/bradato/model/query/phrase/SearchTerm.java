package com.bradato.model.query.phrase;

/**
 * A term to be matched as written (after the engine's normal analysis).
 */
public class SearchTerm extends Term {
  private static final long serialVersionUID = 4436190857462310582L;

  public SearchTerm() {
  }
}
