package com.bradato.model.query;

/**
 * Visits the nodes of a query tree, for instance to select or rewrite them.
 */
@SuppressWarnings("rawtypes")
public interface QueryHandler {

  /**
   * Handles one node of a query tree.
   * @param query the node
   * @return the result for the node; null if the node is not selected
   */
  Query handleQuery(Query query);
}
