/*
 * Conjunction node of a query tree: sub-queries are appended with add, read back in insertion
 * order through iteration, and copied by clone. Equality compares the lists in order, so the same
 * queries added in another order give an unequal query.
 */
package com.bradato.model.query;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

/**
 * Matches what all of its queries match. The queries are kept in the order they were added.
 */
@SuppressWarnings("rawtypes")
public class BooleanAndQuery extends Query implements Iterable<Query> {
  private static final long serialVersionUID = 5021964873046392184L;

  private ArrayList<Query> queries = new ArrayList<>();

  public BooleanAndQuery() {
  }

  public void add(Query query) {
    queries.add(query);
  }

  @Override
  public Iterator<Query> iterator() {
    // The iterator comes straight from the backing list, so its remove deletes sub-queries from
    // this query.
    return queries.iterator();
  }

  @Override
  public BooleanAndQuery clone() {
    BooleanAndQuery clone = (BooleanAndQuery) super.clone();
    // A fresh list is built so that adding to the clone never changes this query's list; each
    // child is passed through copyOf.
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
    return queries.equals(((BooleanAndQuery) o).queries);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), queries);
  }
}
