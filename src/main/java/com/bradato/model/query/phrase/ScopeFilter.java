/*
 * Pairs a scope name with the phrase to restrict; clone, equals and hashCode extend the Phrase
 * versions with both fields.
 */
package com.bradato.model.query.phrase;

import java.util.Objects;

/**
 * Matches its phrase only inside the scope of the given name.
 */
public class ScopeFilter extends Phrase {
  private static final long serialVersionUID = 3095120958314047265L;

  private String scope;
  private Phrase phrase;

  public ScopeFilter() {
  }

  public String getScope() {
    return scope;
  }

  public void setScope(String scope) {
    this.scope = scope;
  }

  public Phrase getPhrase() {
    return phrase;
  }

  public void setPhrase(Phrase phrase) {
    this.phrase = phrase;
  }

  @Override
  public ScopeFilter clone() {
    ScopeFilter clone = (ScopeFilter) super.clone();
    // The phrase is copied rather than shared; the scope string is kept as is.
    clone.phrase = copyOf(phrase);
    return clone;
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) {
      return false;
    }
    ScopeFilter other = (ScopeFilter) o;
    // Equal only with the same boost, parameters, scope and an equal phrase; a null scope or
    // phrase equals only null.
    return Objects.equals(scope, other.scope) && Objects.equals(phrase, other.phrase);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), scope, phrase);
  }
}
