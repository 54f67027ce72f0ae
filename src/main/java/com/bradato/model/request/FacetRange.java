package com.bradato.model.request;

import com.bradato.model.schema.SchemaField;

import java.io.Serializable;
import java.util.Objects;

/**
 * A range of a range facet request: a label and two bounds, each of which may be open (null).
 */
public abstract class FacetRange implements Serializable {
  private static final long serialVersionUID = -4229526689766493371L;

  private final String label;

  protected FacetRange(String label) {
    this.label = label;
  }

  /**
   * @return the type of the bounds
   */
  public abstract SchemaField.Type getType();

  public String getLabel() {
    return label;
  }

  /**
   * @return the text form of the lower bound, or null if it is open
   */
  public abstract String getLowerString();

  /**
   * @return the text form of the upper bound, or null if it is open
   */
  public abstract String getUpperString();

  /**
   * Equal if of the same class with the same label and bounds.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    FacetRange other = (FacetRange) o;
    return Objects.equals(label, other.label) && Objects.equals(getLowerString(), other.getLowerString())
        && Objects.equals(getUpperString(), other.getUpperString());
  }

  @Override
  public int hashCode() {
    return Objects.hash(getClass().getName(), label, getLowerString(), getUpperString());
  }
}
