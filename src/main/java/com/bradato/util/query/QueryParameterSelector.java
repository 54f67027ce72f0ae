package com.bradato.util.query;

import com.bradato.model.query.Query;
import com.bradato.model.query.QueryHandler;

/**
 * Selects nodes based on the presence and value of a parameter
 *
 */
public final class QueryParameterSelector implements QueryHandler  {

  private final String parameter;
  private final String value;

  /**
   * Selects nodes which have the given parameter and value.
   */
  public QueryParameterSelector(String parameter, String value) {
    this.parameter = parameter;
    this.value = value;
  }

  @Override
  public Query handleQuery(Query node) {
    // A missing parameter gives null and is not selected. A null value never selects a node.
    Object actual = node.getParameter(parameter);
    // The comparison uses toString(), so a non-string parameter matches when its text equals
    // value.
    if (actual != null && actual.toString().equals(value)) {
      return node;
    } else {
      // A null result means the node is not selected.
      return null;
    }
  }
}
