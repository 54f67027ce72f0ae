/*
 * Keeps an ordered list of phrases; add appends, iteration follows that order, and clone, equals
 * and hashCode extend the Phrase versions over the list.
 */
package com.bradato.model.query.phrase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

/**
 * Matches where its phrases occur near each other. The phrases are kept in the order they were added.
 */
public class PhraseNear extends Phrase implements Iterable<Phrase> {
  private static final long serialVersionUID = 2586040314877231604L;

  private ArrayList<Phrase> phrases = new ArrayList<>();

  public PhraseNear() {
  }

  public void add(Phrase phrase) {
    phrases.add(phrase);
  }

  @Override
  public Iterator<Phrase> iterator() {
    return phrases.iterator();
  }

  @Override
  public PhraseNear clone() {
    PhraseNear clone = (PhraseNear) super.clone();
    // A new list sized to the original, filled with a copy of each phrase (null entries stay null
    // through copyOf), so the clone shares neither list nor phrases.
    clone.phrases = new ArrayList<>(phrases.size());
    for (Phrase p : phrases) {
      clone.phrases.add(copyOf(p));
    }
    return clone;
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) {
      return false;
    }
    return phrases.equals(((PhraseNear) o).phrases);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), phrases);
  }
}
