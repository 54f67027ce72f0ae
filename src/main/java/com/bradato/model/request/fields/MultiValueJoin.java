/*
 * Carries a multi-valued expression and the delimiter its values are joined with; equality and
 * hashing cover the alias, the expression and the delimiter.
 */
package com.bradato.model.request.fields;

import java.util.Objects;

/**
 * The values of a multi-valued expression joined into one string with a delimiter.
 */
public class MultiValueJoin extends FieldExpression {
  private static final long serialVersionUID = 5218994470136650272L;

  private final FieldExpression expression;
  private final String delimiter;

  public MultiValueJoin(FieldExpression expression, String delimiter, String alias) {
    super(alias);
    this.expression = expression;
    this.delimiter = delimiter;
  }

  public FieldExpression getExpression() {
    return expression;
  }

  public String getDelimiter() {
    return delimiter;
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) {
      return false;
    }
    MultiValueJoin other = (MultiValueJoin) o;
    // Delimiters compare by exact text, so "," and ", " give different expressions; a null
    // delimiter equals only another null.
    return Objects.equals(delimiter, other.delimiter) && Objects.equals(expression, other.expression);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), expression, delimiter);
  }
}
