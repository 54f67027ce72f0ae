/*
 * handleQuery returns the node itself on a match. It returns null for another value, for a
 * parameter the node lacks, and for a null wanted value.
 */
package com.bradato.util.query;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.bradato.model.query.PhraseQuery;

import org.junit.Test;

/**
 * QueryParameterSelector selects a node whose parameter has the given value, by its text.
 */
public class QueryParameterSelectorTest {

  @Test
  public void testSelectsOnParameterValue() {
    PhraseQuery node = new PhraseQuery("title", "news");
    node.setParameter("source", "user");
    node.setParameter("depth", 5);
    assertSame(node, new QueryParameterSelector("source", "user").handleQuery(node));
    // The parameter is the int 5, yet it matches "5".
    assertSame(node, new QueryParameterSelector("depth", "5").handleQuery(node));
    assertNull(new QueryParameterSelector("source", "system").handleQuery(node));
    assertNull(new QueryParameterSelector("missing", "user").handleQuery(node));
    assertNull(new QueryParameterSelector("source", null).handleQuery(node));
  }
}
