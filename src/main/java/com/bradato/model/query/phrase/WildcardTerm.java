package com.bradato.model.query.phrase;

/**
 * A term with wildcards, * for any run of characters and ? for one character.
 */
public class WildcardTerm extends Term {
  private static final long serialVersionUID = 1902278360245171904L;

  public WildcardTerm() {
  }
}
