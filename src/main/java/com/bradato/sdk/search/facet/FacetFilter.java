package com.bradato.sdk.search.facet;

import java.io.Serializable;
import java.util.Objects;

/**
 * A filter on a bucket of a facet, with the bucket's count. Its text form is
 * <code>name:value</code>, <code>name:"value"</code> or <code>name:[lower TO upper]</code> (either
 * end bracketed by '[' or '{', '*' for an open end), optionally followed by <code>=count</code>.
 * Two filters are equal if they have the same facet name and the same value or bounds; the count
 * and the kind of brackets take no part.
 */
public class FacetFilter implements Serializable, Cloneable {
  private static final long serialVersionUID = -2957160542893390419L;

  private static final String TO = " TO ";
  private static final String OPEN = "*";

  private final String name;
  private final boolean range;
  private final String value;
  private final String lowerValue;
  private final String upperValue;
  private final long count;

  /**
   * A filter on a value of the facet.
   */
  public FacetFilter(String name, String value, long count) {
    this(name, false, value, null, null, count);
  }

  /**
   * A filter on a range of the facet; a null bound leaves that end open.
   */
  public FacetFilter(String name, String lowerValue, String upperValue, long count) {
    this(name, true, null, lowerValue, upperValue, count);
  }

  private FacetFilter(String name, boolean range, String value, String lowerValue, String upperValue, long count) {
    this.name = name;
    this.range = range;
    this.value = value;
    this.lowerValue = lowerValue;
    this.upperValue = upperValue;
    this.count = count;
  }

  /**
   * Parses the text form of a filter. An unmatched leading quote stays part of the value; a
   * missing count is 0.
   *
   * @throws IllegalArgumentException if the text has no ':', or a range lacks " TO " or has a
   *           bracket other than '[', ']', '{' or '}'
   */
  public static FacetFilter valueOf(String text) {
    int colon = text.indexOf(':');
    if (colon < 0) {
      throw new IllegalArgumentException("Not a facet filter, no ':' after the facet name: " + text);
    }
    String name = text.substring(0, colon);
    String rest = text.substring(colon + 1).trim();

    long count = 0;
    int equals = rest.lastIndexOf('=');
    if (equals >= 0 && rest.substring(equals + 1).matches("\\d+")) {
      count = Long.parseLong(rest.substring(equals + 1));
      rest = rest.substring(0, equals).trim();
    }

    if (rest.startsWith("[") || rest.startsWith("{") || rest.endsWith("]") || rest.endsWith("}")) {
      char first = rest.isEmpty() ? ' ' : rest.charAt(0);
      char last = rest.isEmpty() ? ' ' : rest.charAt(rest.length() - 1);
      if ((first != '[' && first != '{') || (last != ']' && last != '}') || rest.length() < 2) {
        throw new IllegalArgumentException("Not a facet range, brackets must be '[', ']', '{' or '}': " + text);
      }
      String bounds = rest.substring(1, rest.length() - 1);
      int to = bounds.indexOf(TO);
      if (to < 0) {
        throw new IllegalArgumentException("Not a facet range, no \"" + TO.trim() + "\" between the bounds: " + text);
      }
      return new FacetFilter(name, bound(bounds.substring(0, to)), bound(bounds.substring(to + TO.length())), count);
    }

    if (rest.length() >= 2 && rest.startsWith("\"") && rest.endsWith("\"")) {
      rest = rest.substring(1, rest.length() - 1);
    }
    return new FacetFilter(name, rest, count);
  }

  private static String bound(String text) {
    String bound = text.trim();
    return OPEN.equals(bound) ? null : bound;
  }

  /**
   * @return the name of the facet
   */
  public String getName() {
    return name;
  }

  /**
   * @return true if the filter is on a range, false if on a value
   */
  public boolean isRange() {
    return range;
  }

  /**
   * @return the value filtered on, or null for a range
   */
  public String getValue() {
    return value;
  }

  /**
   * @return the lower bound of a range, or null if open or not a range
   */
  public String getLowerValue() {
    return lowerValue;
  }

  /**
   * @return the upper bound of a range, or null if open or not a range
   */
  public String getUpperValue() {
    return upperValue;
  }

  /**
   * @return the count of the bucket, 0 if unknown
   */
  public long getCount() {
    return count;
  }

  @Override
  public FacetFilter clone() {
    try {
      return (FacetFilter) super.clone();
    } catch (CloneNotSupportedException e) {
      // Cannot happen: FacetFilter implements Cloneable.
      throw new IllegalStateException(e);
    }
  }

  /**
   * The text form, which {@link #valueOf(String)} reads back; a value is quoted.
   */
  @Override
  public String toString() {
    StringBuilder text = new StringBuilder(name).append(':');
    if (range) {
      text.append('[').append(lowerValue != null ? lowerValue : OPEN).append(TO)
          .append(upperValue != null ? upperValue : OPEN).append(']');
    } else {
      text.append('"').append(value).append('"');
    }
    if (count != 0) {
      text.append('=').append(count);
    }
    return text.toString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof FacetFilter)) {
      return false;
    }
    FacetFilter other = (FacetFilter) o;
    return Objects.equals(name, other.name) && range == other.range && Objects.equals(value, other.value)
        && Objects.equals(lowerValue, other.lowerValue) && Objects.equals(upperValue, other.upperValue);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, range, value, lowerValue, upperValue);
  }
}
