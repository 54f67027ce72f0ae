package com.bradato.model.request.fields;

/**
 * A teaser made of the text of a scope (an annotated region such as a sentence) of the value of an
 * expression: the scope becomes the fragment scope.
 */
public class ScopeTeaser extends Teaser {
  private static final long serialVersionUID = 4183250872436958617L;

  public ScopeTeaser(ScopeField.ScopeMode mode, FieldExpression expression, String scope, String alias) {
    super(expression, alias);
    setScopeMode(mode);
    setFragmentScope(scope);
  }
}
