package com.bradato.model.request.facet;

import com.bradato.model.request.FacetRange;
import com.bradato.model.schema.SchemaField;

import java.math.BigDecimal;

/**
 * A range of numbers, held as decimals.
 */
public class DecimalRange extends FacetRange {
  private static final long serialVersionUID = -3262914850069335718L;

  private final BigDecimal lower;
  private final BigDecimal upper;

  /**
   * @param start the lower bound, or null
   * @param end the upper bound, or null
   * @throws NumberFormatException if a bound is not a number
   */
  public DecimalRange(String label, String start, String end) {
    super(label);
    this.lower = start != null ? new BigDecimal(start) : null;
    this.upper = end != null ? new BigDecimal(end) : null;
  }

  @Override
  public SchemaField.Type getType() {
    return SchemaField.Type.DECIMAL;
  }

  @Override
  public String getLowerString() {
    return lower != null ? lower.toString() : null;
  }

  @Override
  public String getUpperString() {
    return upper != null ? upper.toString() : null;
  }
}
