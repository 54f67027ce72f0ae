package com.bradato.model.request.fields;

import java.util.Objects;

/**
 * The content of a scope (an annotated region such as a sentence or an entity) within a field of
 * the document.
 */
public class ScopeField extends FieldExpression {
  private static final long serialVersionUID = -2231870265719432586L;

  /**
   * How the content of the scope is returned.
   */
  public enum ScopeMode {
    /** The text covered by the scope. */
    TEXT,
    /** The scope as the field returns it by default. */
    DEFAULT
  }

  private final ScopeMode mode;
  private final String fieldName;
  private final String scope;

  public ScopeField(ScopeMode mode, String fieldName, String scope, String alias) {
    super(alias);
    this.mode = mode;
    this.fieldName = fieldName;
    this.scope = scope;
  }

  public ScopeMode getMode() {
    return mode;
  }

  public String getFieldName() {
    return fieldName;
  }

  public String getScope() {
    return scope;
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) {
      return false;
    }
    ScopeField other = (ScopeField) o;
    return mode == other.mode
        && Objects.equals(fieldName, other.fieldName)
        && Objects.equals(scope, other.scope);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), mode, fieldName, scope);
  }
}
