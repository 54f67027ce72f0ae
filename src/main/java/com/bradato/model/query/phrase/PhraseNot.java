/*
 * Wraps one phrase to negate; clone, equals and hashCode extend the Phrase versions with it.
 */
package com.bradato.model.query.phrase;

import java.util.Objects;

/**
 * Matches where its phrase does not occur.
 */
public class PhraseNot extends Phrase {
  private static final long serialVersionUID = 1346639157262410930L;

  private Phrase phrase;

  public PhraseNot() {
  }

  public Phrase getPhrase() {
    return phrase;
  }

  public void setPhrase(Phrase phrase) {
    this.phrase = phrase;
  }

  @Override
  public PhraseNot clone() {
    PhraseNot clone = (PhraseNot) super.clone();
    // copyOf clones the held phrase, or keeps null, so the copy and the original share no phrase.
    clone.phrase = copyOf(phrase);
    return clone;
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) {
      return false;
    }
    return Objects.equals(phrase, ((PhraseNot) o).phrase);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), phrase);
  }
}
