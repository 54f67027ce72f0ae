/*
 * Statistics fixed to DOUBLE: the constructor boxes the values as Doubles, and overriding getType
 * makes the inherited getters return doubles whatever is set later.
 */
package com.bradato.model.request.facet;

import com.bradato.model.schema.SchemaField;

/**
 * Statistics over floating-point values.
 */
public class DoubleFacetStatistics extends FacetStatistics {
  private static final long serialVersionUID = -2590853960331216372L;

  public DoubleFacetStatistics(long count, double min, double max, double sum, double sumOfSquares) {
    super(count, min, max, sum, sumOfSquares);
  }

  @Override
  public SchemaField.Type getType() {
    return SchemaField.Type.DOUBLE;
  }
}
