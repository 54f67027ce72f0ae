/*
 * Keeps an ordered list of alternative phrases; add appends, the iterator follows that order, and
 * clone, equals and hashCode extend the Phrase versions over it.
 */
package com.bradato.model.query.phrase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

/**
 * Matches where any of its phrases occurs. The phrases are kept in the order they were added.
 */
public class PhraseOr extends Phrase implements Iterable<Phrase> {
  private static final long serialVersionUID = -4723917785022614908L;

  private ArrayList<Phrase> phrases = new ArrayList<>();

  public PhraseOr() {
  }

  public void add(Phrase phrase) {
    phrases.add(phrase);
  }

  @Override
  public Iterator<Phrase> iterator() {
    return phrases.iterator();
  }

  @Override
  public PhraseOr clone() {
    PhraseOr clone = (PhraseOr) super.clone();
    // A fresh list of copied phrases, so the clone shares none with this one.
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
    // List equality is order-sensitive: the same alternatives added in another order make unequal
    // phrases.
    return phrases.equals(((PhraseOr) o).phrases);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), phrases);
  }
}
