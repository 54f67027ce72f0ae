package com.bradato.model.request.fields;

/**
 * How a function of several arguments treats arguments that have several values.
 */
public enum MultiValueMode {
  /** Only the first value of each argument is used. */
  FIRST,
  /** The n-th values of the arguments are combined with each other. */
  PAIRWISE,
  /** Every value of each argument is combined with every value of the others. */
  CROSS
}
