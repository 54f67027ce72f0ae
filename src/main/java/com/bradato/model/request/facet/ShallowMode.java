package com.bradato.model.request.facet;

/**
 * Whether a facet is counted over a sample of the results (on) instead of all of them.
 */
public enum ShallowMode {
  OFF, ON
}
