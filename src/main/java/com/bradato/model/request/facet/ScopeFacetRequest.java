package com.bradato.model.request.facet;

import com.bradato.model.request.FacetRequest;

import java.util.Objects;

/**
 * A facet over the text of a field that lies within a scope (an annotated part of the text).
 */
public class ScopeFacetRequest extends FacetRequest {
  private static final long serialVersionUID = 2903373813575785520L;

  /** How the scoped text is indexed for the facet. */
  public enum IndexMode {
    DEFAULT
  }

  /** How the case of the scoped text is treated. */
  public enum CaseMode {
    DEFAULT
  }

  private final String scope;
  private IndexMode indexMode = IndexMode.DEFAULT;
  private CaseMode caseMode = CaseMode.DEFAULT;
  private int facetDepth;

  public ScopeFacetRequest(String field, String scope) {
    super(field);
    this.scope = scope;
  }

  public String getScope() {
    return scope;
  }

  public IndexMode getIndexMode() {
    return indexMode;
  }

  public void setIndexMode(IndexMode indexMode) {
    this.indexMode = indexMode;
  }

  public CaseMode getCaseMode() {
    return caseMode;
  }

  public void setCaseMode(CaseMode caseMode) {
    this.caseMode = caseMode;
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
    ScopeFacetRequest other = (ScopeFacetRequest) o;
    return Objects.equals(scope, other.scope) && indexMode == other.indexMode && caseMode == other.caseMode
        && facetDepth == other.facetDepth;
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), scope, indexMode, caseMode, facetDepth);
  }
}
