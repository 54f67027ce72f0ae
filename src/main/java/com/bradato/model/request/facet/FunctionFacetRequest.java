package com.bradato.model.request.facet;

import com.bradato.model.request.FacetRequest;
import com.bradato.model.request.fields.FieldExpression;

import java.util.Objects;

/**
 * A facet over the values of a field expression computed for each result, rather than over a
 * field.
 */
public class FunctionFacetRequest extends FacetRequest {
  private static final long serialVersionUID = -6089409657254590577L;

  private FieldExpression fieldExpression;
  private int facetDepth;

  public FunctionFacetRequest(FieldExpression fieldExpression) {
    super(null);
    this.fieldExpression = fieldExpression;
  }

  public FieldExpression getFieldExpression() {
    return fieldExpression;
  }

  public void setFieldExpression(FieldExpression fieldExpression) {
    this.fieldExpression = fieldExpression;
  }

  /**
   * @return the number of results the facet is computed over, 0 for all
   */
  public int getFacetDepth() {
    return facetDepth;
  }

  public void setFacetDepth(int facetDepth) {
    this.facetDepth = facetDepth;
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) {
      return false;
    }
    FunctionFacetRequest other = (FunctionFacetRequest) o;
    return Objects.equals(fieldExpression, other.fieldExpression) && facetDepth == other.facetDepth;
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), fieldExpression, facetDepth);
  }
}
