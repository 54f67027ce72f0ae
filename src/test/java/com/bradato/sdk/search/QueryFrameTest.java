/*
 * Uses frame() as a reference QueryFrame with every part set; each call builds it from new
 * objects, so two calls give equal but unshared frames. The tests mutate every nested object of a
 * clone and check that the original still equals a fresh frame, check that equality and hashCode
 * follow parameters, the published flag and facets while compareTo looks at the name, and check
 * the start and end bounds of isActive. The last two tests check that parameter, list and entity
 * setters drop null or empty values and leave the field null, not empty, when nothing is left.
 */
package com.bradato.sdk.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bradato.model.query.PhraseQuery;
import com.bradato.model.query.Query;
import com.bradato.model.request.FacetRequest;
import com.bradato.model.request.FieldCollapse;
import com.bradato.model.request.QueryFeedback;
import com.bradato.model.request.Sort;
import com.bradato.sdk.search.facet.FacetFilter;
import com.bradato.sdk.search.fields.FieldRequest;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;

/**
 * QueryFrame: deep clones, equality and ordering, the active time window, and setters that store
 * absent values as null.
 */
public class QueryFrameTest {

  /** A frame with every part set; each call builds an equal frame from fresh objects. */
  private static QueryFrame frame() {
    QueryFrame f = new QueryFrame("news");
    f.setParents("base");
    f.setLocale(Locale.US);
    f.setLastModified(new Date(500));
    f.setStartTime(new Date(1000));
    f.setEndTime(new Date(2000));
    f.setCompiled(true);
    f.setInput(new PhraseQuery("title", "input"));
    f.setQuery(new PhraseQuery("body", "query"));
    f.addFilter(new PhraseQuery("type", "article"));
    f.addFacet(new FacetRequest("author"));
    f.addFacetFilter(new FacetFilter("author", "smith", 3));
    f.addField(new FieldRequest("title"));
    f.setCollapse(new FieldCollapse("site"));
    f.addFeedback(new QueryFeedback("spell", "suggestion", "did you mean"));
    f.addSort(new Sort(null, Sort.SortOrder.DESCENDING));
    f.addRelevancyModels("model");
    f.addTopDocument("doc1");
    // Parameter q gets two values, x and y; the equality test changes only the second one.
    f.setParameter("q", "x", "y");
    f.addEntity("person", new PhraseQuery("person", "smith"));
    return f;
  }

  @Test
  public void testCloneIsEqualAndIndependent() {
    QueryFrame original = frame();
    QueryFrame clone = original.clone();
    // A fresh clone equals its source.
    assertEquals(original, clone);

    // Each line below changes a mutable object reached through the clone: Dates, queries, facets,
    // collapse, feedback, lists, a parameter's value array and an entity query; if any of them
    // were shared, the original would no longer equal frame().
    clone.getStartTime().setTime(0);
    clone.getEndTime().setTime(0);
    clone.getLastModified().setTime(0);
    clone.getInput().setBoost(1);
    clone.getQuery().setParameter("p", "v");
    clone.getFilters().get(0).setBoost(2);
    clone.getFacets().get(0).setName("other");
    clone.getCollapse().setRows(5);
    clone.getFeedback().get(0).setProperty("k", "v");
    clone.getSort().add(new Sort(null, Sort.SortOrder.ASCENDING));
    clone.getFields().add(new FieldRequest("body"));
    clone.getFacetFilters().clear();
    clone.getParents().add("more");
    clone.getRelevancyModels().add("more");
    clone.getTopDocuments().add("more");
    // Writing into the value array shows that the arrays themselves are copied, not only the map.
    clone.getParameters().get("q")[0] = "changed";
    clone.getEntities().get("person").setField("other");
    // The original is compared with a new frame(), since the clone now differs from it.
    assertEquals(frame(), original);
  }

  @Test
  public void testEqualsAndCompareTo() {
    QueryFrame a = frame();
    assertEquals(frame(), a);
    // Equal frames must also give equal hash codes.
    assertEquals(frame().hashCode(), a.hashCode());

    QueryFrame b = frame();
    // Only the second value of q changes, from "y" to "z", and that is enough to make the frames
    // unequal.
    b.setParameter("q", "x", "z");
    assertNotEquals(a, b);
    b = frame();
    b.setPublished(true);
    assertNotEquals(a, b);
    b = frame();
    b.addFacet(new FacetRequest("date"));
    assertNotEquals(a, b);

    // Ordering looks at the name alone.
    assertEquals(0, a.compareTo(new QueryFrame("news")));
    assertTrue(a.compareTo(new QueryFrame("sports")) < 0);
    assertTrue(new QueryFrame("sports").compareTo(a) > 0);
    // A null name compares below "news"; the setter test shows it is stored as "".
    assertTrue(new QueryFrame(null).compareTo(a) < 0);
  }

  @Test
  public void testIsActive() {
    QueryFrame f = new QueryFrame("f");
    // With no start or end set, the frame is active at any time, and also for null.
    assertTrue(f.isActive(new Date(0)));
    assertTrue(f.isActive(null));

    f.setStartTime(new Date(1000));
    f.setEndTime(new Date(2000));
    // The start is inclusive and the end exclusive: 1000 and 1999 are active, 999 and 2000 are
    // not.
    assertFalse(f.isActive(new Date(999)));
    assertTrue(f.isActive(new Date(1000)));
    assertTrue(f.isActive(new Date(1999)));
    assertFalse(f.isActive(new Date(2000)));
    // Null means now, which is long past the end.
    assertFalse(f.isActive(null));

    f.setStartTime(null);
    // A null start leaves no lower bound, so even Long.MIN_VALUE is active; a null end likewise
    // leaves no upper bound.
    assertTrue(f.isActive(new Date(Long.MIN_VALUE)));
    f.setEndTime(null);
    f.setStartTime(new Date(1000));
    assertTrue(f.isActive(new Date(Long.MAX_VALUE)));
  }

  @Test
  public void testParametersDropEmptyValues() {
    QueryFrame f = new QueryFrame("f");
    f.setParameter("q", "x");
    f.setParameter("r", "y");
    // setParameter with no values removes q instead of storing an empty array.
    f.setParameter("q");
    assertEquals(Collections.singleton("r"), f.getParameters().keySet());
    // A null array removes r; with no key left, getParameters returns null rather than an empty
    // map.
    f.setParameter("r", (String[]) null);
    assertNull(f.getParameters());

    Map<String, String[]> map = new LinkedHashMap<>();
    map.put("a", null);
    // An entry whose value is null is dropped, so a map holding only such entries leaves the
    // parameters null.
    f.setParameters(map);
    assertNull(f.getParameters());
    map.put("b", new String[] {"v"});
    f.setParameters(map);
    assertEquals(Collections.singleton("b"), f.getParameters().keySet());
    // The frame keeps its own copy of the map.
    map.clear();
    assertEquals(1, f.getParameters().size());
  }

  @Test
  public void testSettersDropEmptyValues() {
    QueryFrame f = new QueryFrame(null);
    assertEquals("", f.getName());

    // A list of nulls keeps nothing, so the parents stay null.
    f.setParents(Arrays.asList(null, null));
    f.setFilters((Query) null);
    f.addFacet(null);
    f.addFeedback(Collections.<QueryFeedback>emptyList());
    f.addRelevancyModels();
    // Each of these leaves its list null, so the frame still equals a new one.
    assertEquals(new QueryFrame(), f);

    f.setSort(Arrays.asList(null, new Sort(null, Sort.SortOrder.ASCENDING)));
    // The null entry is dropped and only the real sort is kept.
    assertEquals(1, f.getSort().size());

    PhraseQuery smith = new PhraseQuery("person", "smith");
    f.addEntity("person", smith);
    f.addEntity("place", smith);
    // A null query removes the person entity and leaves place; removing place as well empties the
    // map, which then reads as null.
    f.addEntity("person", null);
    assertEquals(Collections.singleton("place"), f.getEntities().keySet());
    f.addEntity("place", null);
    assertNull(f.getEntities());
  }
}
