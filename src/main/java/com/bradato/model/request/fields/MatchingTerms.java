package com.bradato.model.request.fields;

import java.util.Objects;

/**
 * The terms of a field of the document that match the query, optionally only those within a
 * scope.
 */
public class MatchingTerms extends FieldExpression {
  private static final long serialVersionUID = 2640158127931003467L;

  /**
   * Which form of a matching term is returned.
   */
  public enum TermType {
    /** The term as the query searched for it. */
    SEARCH,
    /** The term as the index holds it. */
    INDEX
  }

  private final String fieldName;
  private String scope;
  private TermType termType = TermType.SEARCH;

  public MatchingTerms(String fieldName, String alias) {
    super(alias);
    this.fieldName = fieldName;
  }

  public String getFieldName() {
    return fieldName;
  }

  public String getScope() {
    return scope;
  }

  public void setScope(String scope) {
    this.scope = scope;
  }

  public TermType getTermType() {
    return termType;
  }

  public void setTermType(TermType termType) {
    this.termType = termType;
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) {
      return false;
    }
    MatchingTerms other = (MatchingTerms) o;
    return termType == other.termType
        && Objects.equals(fieldName, other.fieldName)
        && Objects.equals(scope, other.scope);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), fieldName, scope, termType);
  }
}
