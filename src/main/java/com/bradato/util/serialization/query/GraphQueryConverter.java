/*
 * Converts GraphQuery objects to and from XStream's hierarchical stream form. The link and id
 * field names are written as attributes, followed by the boost, the parameters and the nested
 * query as a direct child element with no wrapper node. unmarshal reads the two attributes and the
 * boost, then treats each child as either a parameter or the nested query.
 */
package com.bradato.util.serialization.query;

import com.bradato.model.query.GraphQuery;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * XStream converter for GraphQuery instances.
 */
public class GraphQueryConverter extends AbstractQueryConverter {
  public static final String ALIAS = "graphQuery";


  public boolean canConvert(Class clazz) {
    return GraphQuery.class.equals(clazz);
  }

  public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
    final GraphQuery q = (GraphQuery)source;
    addAttribute(writer, "linkField", q.getLinkField());
    addAttribute(writer, "idField", q.getIdField());
    marshalBoost(q, writer);
    marshalParameters(q, writer, context);
    // The nested query sits beside the parameter children, which is why unmarshal treats any child
    // not named parameter as the query.
    marshalNode(q.getQuery(), writer, context, mapper);

  }

  @Override
  public GraphQuery unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    final GraphQuery q = new GraphQuery();
    q.setLinkField(reader.getAttribute("linkField"));
    q.setIdField(reader.getAttribute("idField"));

    unmarshalBoost(q, reader);
    while (reader.hasMoreChildren()) {
      reader.moveDown();
      final String name = reader.getNodeName();

      if (name.equals("parameter")) {
        unmarshalParameter(q, reader, context);
      }
      else {
        // Each non-parameter child replaces the query set by an earlier one, so when there are
        // several, the last one wins.
        q.setQuery(unmarshalNode(q, reader, context, mapper));
      }

      reader.moveUp();
    }
    return q;
  }
}
