package com.bradato.model.query;

/**
 * How a join clause combines with the main query: an inner join keeps only the documents with a
 * match on the other side, an outer join keeps them all.
 */
public enum JoinMode {
  INNER,
  OUTER
}
