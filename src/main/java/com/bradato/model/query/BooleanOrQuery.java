/*
 * Disjunction node of a query tree: sub-queries are appended with add, iterated in insertion order
 * and copied by clone. Equality compares the lists in order, so the same queries added in another
 * order give an unequal query.
 */
package com.bradato.model.query;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

/**
 * Matches what any of its queries matches. The queries are kept in the order they were added.
 */
@SuppressWarnings("rawtypes")
public class BooleanOrQuery extends Query implements Iterable<Query> {
  private static final long serialVersionUID = -1397246518820375632L;

  private ArrayList<Query> queries = new ArrayList<>();

  public BooleanOrQuery() {
  }

  public void add(Query query) {
    queries.add(query);
  }

  @Override
  public Iterator<Query> iterator() {
    // The iterator comes from the backing list itself, so calling its remove deletes sub-queries
    // from this query.
    return queries.iterator();
  }

  @Override
  public BooleanOrQuery clone() {
    BooleanOrQuery clone = (BooleanOrQuery) super.clone();
    // A new list is built so that adding to the clone leaves this query's list untouched; each
    // child goes through copyOf.
    clone.queries = new ArrayList<>(queries.size());
    for (Query q : queries) {
      clone.queries.add(copyOf(q));
    }
    return clone;
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) {
      return false;
    }
    return queries.equals(((BooleanOrQuery) o).queries);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), queries);
  }
}
