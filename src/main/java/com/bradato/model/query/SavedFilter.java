package com.bradato.model.query;

import java.util.Objects;

/**
 * A filter saved on the platform under a name, referred to by that name; the engine runs the
 * saved query in its place.
 */
@SuppressWarnings("rawtypes")
public class SavedFilter extends Query {
  private static final long serialVersionUID = -2694437410672103548L;

  private final String name;

  public SavedFilter(String name) {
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
    return Objects.equals(name, ((SavedFilter) o).name);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), name);
  }
}
