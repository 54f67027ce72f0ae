/*
 * Writes a FacetQuery as an element with a name attribute, boost and parameters, followed by its
 * wrapped query as a child element, and reads the same layout back into a new FacetQuery.
 */
package com.bradato.util.serialization.query;

import com.bradato.model.query.FacetQuery;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * XStream converter for FacetQuery instances.
 * <pre>
 * &lt;facetQuery name="color"&gt;
 *   &lt;query query="color:red" /&gt;
 * &lt;/facetQuery&gt;
 * </pre>
 */
public class FacetQueryConverter extends AbstractQueryConverter {
  public static final String ALIAS = "facetQuery";


  public boolean canConvert(Class clazz) {
    // Only the exact class matches, so subclasses of FacetQuery are not handled here.
    return FacetQuery.class.equals(clazz);
  }

  /**
   * The name and boost attributes must be written before marshalParameters and marshalNode open
   * child elements, so the query node comes last.
   */
  public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
    final FacetQuery q = (FacetQuery)source;
    addAttribute(writer, "name", q.getName());
    marshalBoost(q, writer);
    marshalParameters(q, writer, context);
    marshalNode(q.getQuery(), writer, context, mapper);
  }

  @Override
  public FacetQuery unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    final FacetQuery q = new FacetQuery();
    // A missing attribute sets the name to null.
    q.setName(reader.getAttribute("name"));

    unmarshalBoost(q, reader);
    while (reader.hasMoreChildren()) {
      reader.moveDown();
      final String name = reader.getNodeName();

      // Any child other than "parameter" is read as the query, and a later one replaces an earlier
      // one.
      if (name.equals("parameter")) {
        unmarshalParameter(q, reader, context);
      }
      else {
        q.setQuery(unmarshalNode(q, reader, context, mapper));
      }

      reader.moveUp();
    }
    return q;
  }
}
