package com.bradato.model.query.phrase;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Base class of the parts of a phrase query: terms, ranges, and the phrases that combine or scope
 * other phrases. Every phrase has a boost (100 is neutral) and named parameters for the engine.
 */
public abstract class Phrase implements Serializable, Cloneable {
  private static final long serialVersionUID = -3850016241479215578L;

  private int boost = 100;
  private LinkedHashMap<String, Object> parameters = new LinkedHashMap<>();

  public int getBoost() {
    return boost;
  }

  public void setBoost(int boost) {
    this.boost = boost;
  }

  /**
   * @return the parameters in the order they were first set
   */
  public Iterator<Map.Entry<String, Object>> parameters() {
    return parameters.entrySet().iterator();
  }

  /**
   * Sets a parameter, replacing an earlier value of the same name. A null value is kept as such.
   */
  public void setParameter(String name, Object value) {
    parameters.put(name, value);
  }

  /**
   * A copy with its own parameters; subclasses also copy the phrases they hold.
   */
  @Override
  public Phrase clone() {
    try {
      Phrase clone = (Phrase) super.clone();
      clone.parameters = new LinkedHashMap<>(parameters);
      return clone;
    } catch (CloneNotSupportedException e) {
      // Cannot happen: Phrase implements Cloneable.
      throw new IllegalStateException(e);
    }
  }

  /**
   * A copy of the given phrase, or null for null; used by subclasses to copy what they hold.
   */
  protected static Phrase copyOf(Phrase phrase) {
    return phrase != null ? phrase.clone() : null;
  }

  /**
   * Equal if of the same class with the same boost and parameters; subclasses add their own state.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Phrase other = (Phrase) o;
    return boost == other.boost && parameters.equals(other.parameters);
  }

  @Override
  public int hashCode() {
    return Objects.hash(getClass().getName(), boost, parameters);
  }
}
