/*
 * Describes a string join of several argument expressions, together with the mode that decides how
 * their multi-valued arguments pair up. Equality compares the alias, the mode and the argument
 * arrays by content.
 */
package com.bradato.model.request.fields;

import java.util.Arrays;
import java.util.Objects;

/**
 * The values of several expressions joined into one string. The multi-value mode says how values
 * of multi-valued arguments are combined.
 */
public class Concat extends FieldExpression {
  private static final long serialVersionUID = -3050702311734406185L;

  private final FieldExpression[] arguments;
  private final MultiValueMode multiValueMode;

  public Concat(FieldExpression[] arguments, MultiValueMode multiValueMode, String alias) {
    super(alias);
    this.arguments = arguments;
    this.multiValueMode = multiValueMode;
  }

  public FieldExpression[] getArguments() {
    return arguments;
  }

  public MultiValueMode getMultiValueMode() {
    return multiValueMode;
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) {
      return false;
    }
    Concat other = (Concat) o;
    // Argument order matters: Arrays.equals compares position by position, so [a, b] and [b, a]
    // differ.
    return multiValueMode == other.multiValueMode && Arrays.equals(arguments, other.arguments);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), multiValueMode, Arrays.hashCode(arguments));
  }
}
