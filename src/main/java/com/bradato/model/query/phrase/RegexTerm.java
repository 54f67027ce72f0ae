package com.bradato.model.query.phrase;

/**
 * A term given as a regular expression that the matching terms must fit.
 */
public class RegexTerm extends Term {
  private static final long serialVersionUID = -5238816045702387741L;

  public RegexTerm() {
  }
}
