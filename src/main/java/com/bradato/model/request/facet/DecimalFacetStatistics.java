package com.bradato.model.request.facet;

import com.bradato.model.schema.SchemaField;

/**
 * Statistics over decimal values; a value not set stays null.
 */
public class DecimalFacetStatistics extends FacetStatistics {
  private static final long serialVersionUID = 8843051327207462580L;

  @Override
  public SchemaField.Type getType() {
    return SchemaField.Type.DECIMAL;
  }
}
