/*
 * Holds the ids of documents to boost; equality follows List.equals, so order counts.
 */
package com.bradato.model.request.fields;

import java.util.List;
import java.util.Objects;

/**
 * A boost for the documents with the given ids.
 */
public class DocBoost extends FieldExpression {
  private static final long serialVersionUID = 6686290159102350785L;

  private final List<String> ids;

  public DocBoost(List<String> ids, String alias) {
    super(alias);
    this.ids = ids;
  }

  /**
   * Copies the list into a new array on each call, so writing into the result leaves this
   * expression unchanged; a null list gives null.
   */
  public String[] getIds() {
    return ids == null ? null : ids.toArray(new String[ids.size()]);
  }

  @Override
  public boolean equals(Object o) {
    return super.equals(o) && Objects.equals(ids, ((DocBoost) o).ids);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), ids);
  }
}
