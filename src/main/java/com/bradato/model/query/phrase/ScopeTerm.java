package com.bradato.model.query.phrase;

/**
 * The name of a scope: matches where the scope of that name occurs.
 */
public class ScopeTerm extends Term {
  private static final long serialVersionUID = -7361025587904416629L;

  public ScopeTerm() {
  }
}
