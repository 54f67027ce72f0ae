package com.bradato.model.request.fields;

import java.util.Objects;

/**
 * The value of an expression in title case: each word starts with a capital letter.
 */
public class TitleCase extends FieldExpression {
  private static final long serialVersionUID = 1984736201558130744L;

  private final FieldExpression expression;

  public TitleCase(FieldExpression expression, String alias) {
    super(alias);
    this.expression = expression;
  }

  public FieldExpression getExpression() {
    return expression;
  }

  @Override
  public boolean equals(Object o) {
    return super.equals(o) && Objects.equals(expression, ((TitleCase) o).expression);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), expression);
  }
}
