package com.bradato.model.query.phrase;

import java.util.Objects;

/**
 * A phrase built on the engine by the phrase plugin of that name, from the parameters of this
 * phrase.
 */
public class PhrasePlugin extends Phrase {
  private static final long serialVersionUID = 5517329001846225781L;

  private final String name;

  public PhrasePlugin(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) {
      return false;
    }
    return Objects.equals(name, ((PhrasePlugin) o).name);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), name);
  }
}
