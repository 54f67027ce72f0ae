package com.bradato.model.query.phrase;

import java.util.Objects;

/**
 * Matches where its phrase occurs outside the matches of an excluding phrase (a term, say, that is
 * not part of a given phrase or scope).
 */
public class PhraseNotIn extends Phrase {
  private static final long serialVersionUID = -6105391520573312826L;

  private Phrase phrase;
  private Phrase excluded;

  public PhraseNotIn() {
  }

  public Phrase getPhrase() {
    return phrase;
  }

  public void setPhrase(Phrase phrase) {
    this.phrase = phrase;
  }

  /**
   * @return the phrase whose matches must not contain a match of {@link #getPhrase()}
   */
  public Phrase getExcluded() {
    return excluded;
  }

  public void setExcluded(Phrase excluded) {
    this.excluded = excluded;
  }

  @Override
  public PhraseNotIn clone() {
    PhraseNotIn clone = (PhraseNotIn) super.clone();
    clone.phrase = copyOf(phrase);
    clone.excluded = copyOf(excluded);
    return clone;
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) {
      return false;
    }
    PhraseNotIn other = (PhraseNotIn) o;
    return Objects.equals(phrase, other.phrase) && Objects.equals(excluded, other.excluded);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), phrase, excluded);
  }
}
