package com.bradato.model.query;

import java.util.Objects;

/**
 * A query built on the engine by the query plugin of that name, from the parameters of this
 * query.
 */
@SuppressWarnings("rawtypes")
public class QueryPlugin extends Query {
  private static final long serialVersionUID = 7726406148113690154L;

  private final String name;

  public QueryPlugin(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) {
      return false;
    }
    return Objects.equals(name, ((QueryPlugin) o).name);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), name);
  }
}
