/*
 * Pairs a scope name with the phrase whose matches it boosts; clone, equals and hashCode extend
 * the Phrase versions with both fields.
 */
package com.bradato.model.query.phrase;

import java.util.Objects;

/**
 * Matches its phrase, raising the score of the matches inside the scope of the given name.
 */
public class ScopeBoost extends Phrase {
  private static final long serialVersionUID = -8542073165982214477L;

  private String scope;
  private Phrase phrase;

  public ScopeBoost() {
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
  public ScopeBoost clone() {
    ScopeBoost clone = (ScopeBoost) super.clone();
    // super.clone copies the fields as they are; replacing the phrase with its copy keeps later
    // changes to the clone's phrase away from this one, while null stays null.
    clone.phrase = copyOf(phrase);
    return clone;
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) {
      return false;
    }
    ScopeBoost other = (ScopeBoost) o;
    return Objects.equals(scope, other.scope) && Objects.equals(phrase, other.phrase);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), scope, phrase);
  }
}
