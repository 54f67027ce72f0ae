/*
 * Holds two optional bound terms and two inclusion flags; with no phrase to copy it keeps the
 * Phrase clone, whose field-by-field copy covers its strings and booleans, and equals and hashCode
 * add all four fields.
 */
package com.bradato.model.query.phrase;

import java.util.Objects;

/**
 * Matches the terms between a lower and an upper term; each bound is included unless said
 * otherwise, and a null bound leaves that end open.
 */
public class TermRange extends Phrase {
  private static final long serialVersionUID = -1275308390655921048L;

  private String lowerTerm;
  private String upperTerm;
  /**
   * Both flags start true, so a range with only the terms set, say lowerTerm a and upperTerm c,
   * includes both a and c.
   */
  private boolean includeLower = true;
  private boolean includeUpper = true;

  public TermRange() {
  }

  public String getLowerTerm() {
    return lowerTerm;
  }

  public void setLowerTerm(String lowerTerm) {
    this.lowerTerm = lowerTerm;
  }

  public String getUpperTerm() {
    return upperTerm;
  }

  public void setUpperTerm(String upperTerm) {
    this.upperTerm = upperTerm;
  }

  public boolean isIncludeLower() {
    return includeLower;
  }

  public void setIncludeLower(boolean includeLower) {
    this.includeLower = includeLower;
  }

  public boolean isIncludeUpper() {
    return includeUpper;
  }

  public void setIncludeUpper(boolean includeUpper) {
    this.includeUpper = includeUpper;
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) {
      return false;
    }
    TermRange other = (TermRange) o;
    // All four fields count: ranges with the same terms but different inclusion are unequal.
    return Objects.equals(lowerTerm, other.lowerTerm) && Objects.equals(upperTerm, other.upperTerm)
        && includeLower == other.includeLower && includeUpper == other.includeUpper;
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), lowerTerm, upperTerm, includeLower, includeUpper);
  }
}
