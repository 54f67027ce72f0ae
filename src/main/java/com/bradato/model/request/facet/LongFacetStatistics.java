/*
 * Statistics fixed to LONG: the constructor boxes the values as Longs, and overriding getType
 * makes the inherited getters truncate any value set later to a long.
 */
package com.bradato.model.request.facet;

import com.bradato.model.schema.SchemaField;

/**
 * Statistics over integer values.
 */
public class LongFacetStatistics extends FacetStatistics {
  private static final long serialVersionUID = 6400387920339418047L;

  public LongFacetStatistics(long count, long min, long max, long sum, long sumOfSquares) {
    super(count, min, max, sum, sumOfSquares);
  }

  @Override
  public SchemaField.Type getType() {
    return SchemaField.Type.LONG;
  }
}
