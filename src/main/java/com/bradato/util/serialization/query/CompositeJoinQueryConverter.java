/*
 * Converts CompositeJoinQuery objects, including their list of join clauses, to and from XStream's
 * hierarchical stream form. marshal writes the on attribute, boost and parameters, then optional
 * query and from wrappers each holding one nested query element, then one inner or outer node per
 * clause. unmarshal reads top-level children in any order and appends a clause each time it meets
 * an inner or outer node, so clause order is kept. Each clause's own children are read by
 * unmarshalClause, which is stricter than the top-level loop about unknown names.
 */
package com.bradato.util.serialization.query;

import com.bradato.model.query.CompositeJoinQuery;
import com.bradato.model.query.JoinMode;
import com.bradato.model.query.Query;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * Converter for the CompositeJoinQuery class.
 *
 */
public class CompositeJoinQueryConverter extends AbstractQueryConverter {
  public static final String ALIAS = "compositeJoinQuery";

  public boolean canConvert(Class clazz) {
    return CompositeJoinQuery.class.equals(clazz);
  }

  public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
    final CompositeJoinQuery query = (CompositeJoinQuery)source;
    addAttribute(writer, "on", query.getField());
    marshalBoost(query, writer);
    marshalParameters(query, writer, context);

    if (query.getQuery() != null) {
      writer.startNode("query");
      marshalNode(query.getQuery(), writer, context, mapper);
      writer.endNode();
    }

    if (query.getFromQuery() != null) {
      writer.startNode("from");
      marshalNode(query.getFromQuery(), writer, context, mapper);
      writer.endNode();
    }

    for (CompositeJoinQuery.Clause c : query.getClauses()) {
      // Any mode other than INNER is written as outer, which unmarshal reads back as
      // JoinMode.OUTER.
      if (c.getMode() == JoinMode.INNER) {
        writer.startNode("inner");
      }
      else {
        writer.startNode("outer");
      }

      // The clause's parameters and its optional query are nested inside the inner or outer node,
      // which is where unmarshalClause looks for them.
      marshalParameters(c.parameters(), writer, context);
      if (c.getQuery() != null) {
        writer.startNode("query");
        marshalNode(c.getQuery(), writer, context, mapper);
        writer.endNode();
      }

      writer.endNode();
    }
  }

  @Override
  public CompositeJoinQuery unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    final CompositeJoinQuery query = new CompositeJoinQuery();
    query.setField(reader.getAttribute("on"));
    unmarshalBoost(query, reader);

    while (reader.hasMoreChildren()) {
      reader.moveDown();
      final String name = reader.getNodeName();
      if (name.equals("parameter")) {
        unmarshalParameter(query, reader, context);
      }
      else if (name.equals("query")) {
        reader.moveDown();
        // The nested element's own node name is resolved to a class through the mapper, and
        // convertAnother hands the element to whichever converter handles that class.
        query.setQuery((Query)context.convertAnother(null, getClass(mapper, reader.getNodeName())));
        reader.moveUp();
      }
      else if (name.equals("from")) {
        reader.moveDown();
        query.setFromQuery((Query)context.convertAnother(null, getClass(mapper, reader.getNodeName())));
        reader.moveUp();
      }
      else if (name.equals("inner")) {
        // The clause is created with a null query and filled in afterwards; unmarshalClause runs
        // while the reader is on this clause node, so its loop sees only this clause's children.
        CompositeJoinQuery.Clause c = query.addClause(JoinMode.INNER, null);
        unmarshalClause(c, reader, context);
      }
      else if (name.equals("outer")) {
        CompositeJoinQuery.Clause c = query.addClause(JoinMode.OUTER, null);
        unmarshalClause(c, reader, context);
      }

      reader.moveUp();
    }

    return query;
  }

  /**
   * Unlike the top-level loop, which skips unrecognised children, any child here other than
   * parameter or query throws IllegalArgumentException naming the element.
   */
  private void unmarshalClause(CompositeJoinQuery.Clause c, HierarchicalStreamReader reader, UnmarshallingContext context) {
    while (reader.hasMoreChildren()) {
      reader.moveDown();
      final String name = reader.getNodeName();
      if (name.equals("parameter")) {
        // Name and value are read with the inherited helpers and stored directly on the clause
        // with setParameter.
        String pname = unmarshalPropertyName(reader);
        Object pvalue = unmarshalPropertyValue(reader, context);
        c.setParameter(pname, pvalue);
      }
      else if (name.equals("query")) {
        reader.moveDown();
        c.setQuery((Query)context.convertAnother(null, getClass(mapper, reader.getNodeName())));
        reader.moveUp();
      }
      else {
        throw new IllegalArgumentException("Unknown child element: " + name);
      }

      reader.moveUp();
    }
  }
}
