/*
 * Pairs a scope name with the phrase to anchor; clone, equals and hashCode build on the Phrase
 * versions, adding the scope and a copy or comparison of the phrase.
 */
package com.bradato.model.query.phrase;

import java.util.Objects;

/**
 * Matches its phrase only where it is anchored to the scope of the given name, at its start or end.
 */
public class AnchorFilter extends Phrase {
  private static final long serialVersionUID = 7068215379624180915L;

  private String scope;
  private Phrase phrase;

  public AnchorFilter() {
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
  public AnchorFilter clone() {
    AnchorFilter clone = (AnchorFilter) super.clone();
    // Copies the held phrase so changes to the copy's phrase do not reach this one; the scope
    // string comes over as is from super.clone.
    clone.phrase = copyOf(phrase);
    return clone;
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) {
      return false;
    }
    AnchorFilter other = (AnchorFilter) o;
    return Objects.equals(scope, other.scope) && Objects.equals(phrase, other.phrase);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), scope, phrase);
  }
}
