/*
 * Converts JoinQuery objects, a main query plus an ordered list of JoinClause entries, to and from
 * XStream's hierarchical stream form. marshal writes the boost and parameters, the main query as a
 * direct child element, then one node per clause named after its join mode. Each clause node
 * carries optional primaryKey and foreignKey attributes, its parameters, an optional
 * joinConstraint and order, and the clause query. unmarshal hands inner and outer nodes to
 * unmarshalJoinClause and takes any other non-parameter child as the main query.
 */
package com.bradato.util.serialization.query;

import com.bradato.model.query.JoinClause;
import com.bradato.model.query.JoinMode;
import com.bradato.model.query.JoinQuery;
import com.bradato.model.request.Sort;
import com.bradato.model.request.fields.FieldExpression;
import com.bradato.util.serialization.SortSpecificationConverter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * Handles the construction of JoinQuery objects
 *
 * @see JoinQuery
 */
public class JoinQueryConverter extends AbstractQueryConverter {
  public static final String ALIAS = "joinQuery";

  public boolean canConvert(Class clazz) {
    return JoinQuery.class.equals(clazz);
  }

  public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
    final JoinQuery q = (JoinQuery) source;

    marshalBoost(q, writer);
    marshalParameters(q, writer, context);

    marshalNode(q.getQuery(), writer, context, mapper);

    for (JoinClause c : q.getClauses()) {
      FieldExpression constraint = c.getJoinConstraint();
      Sort order = c.getOrder();
      // unmarshal recognises only the names inner and outer, so for a clause to be read back as a
      // clause, the lowercased toString of its mode must be one of those two names.
      writer.startNode(c.getMode().toString().toLowerCase());
      if (c.getPrimaryKey() != null) {
        writer.addAttribute("primaryKey", c.getPrimaryKey());
      }
      if (c.getForeignKey() != null) {
        writer.addAttribute("foreignKey", c.getForeignKey());
      }
      marshalParameters(c.parameters(), writer, context);
      if (constraint != null) {
        writer.startNode("joinConstraint");
        marshalNode(constraint, writer, context, mapper);
        writer.endNode();
      }
      if (order != null) {
        writer.startNode("order");
        // The sort goes inside an order wrapper through SortSpecificationConverter's static
        // marshal, and unmarshalJoinClause reads it back with unmarshalSort after stepping into
        // that wrapper.
        SortSpecificationConverter.marshal(order, writer, context, mapper);
        writer.endNode();
      }
      // The clause query is written without a wrapper, so on reading it is recognised as the child
      // that is not parameter, joinConstraint or order.
      marshalNode(c.getQuery(), writer, context, mapper);
      writer.endNode();
    }
  }

  @Override
  public JoinQuery unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    final JoinQuery q = new JoinQuery();
    unmarshalBoost(q, reader);

    while (reader.hasMoreChildren()) {
      reader.moveDown();
      final String name = reader.getNodeName();

      if (name.equals("parameter")) {
        unmarshalParameter(q, reader, context);
      }
      else if (name.equals("inner")) {
        q.add(unmarshalJoinClause(JoinMode.INNER, reader, context));
      }
      else if (name.equals("outer")) {
        q.add(unmarshalJoinClause(JoinMode.OUTER, reader, context));
      }
      else {
        // Any child that is not parameter, inner or outer is read as the main query, and a later
        // such child replaces an earlier one.
        q.setQuery(unmarshalNode(null, reader, context, mapper));
      }
      reader.moveUp();
    }

    return q;
  }

  /**
   * Called while the reader is on an inner or outer node; the mode comes from the name the caller
   * matched, and an absent key attribute leaves that key null.
   */
  private JoinClause unmarshalJoinClause(JoinMode mode, HierarchicalStreamReader reader, UnmarshallingContext context) {
    final JoinClause c = new JoinClause();
    c.setMode(mode);
    c.setPrimaryKey(reader.getAttribute("primaryKey"));
    c.setForeignKey(reader.getAttribute("foreignKey"));

    while (reader.hasMoreChildren()) {
      reader.moveDown();
      String name = reader.getNodeName();
      if (name.equals("parameter")) {
        unmarshalParameter(c, reader, context);
      }
      else if (name.equals("joinConstraint")) {
        reader.moveDown();
        // The constraint element inside the joinConstraint wrapper is resolved to its class by
        // node name through the mapper.
        c.setJoinConstraint((FieldExpression) context.convertAnother(null, getClass(mapper, reader.getNodeName())));
        reader.moveUp();
      }
      else if (name.equals("order")) {
        reader.moveDown();
        c.setOrder(SortSpecificationConverter.unmarshalSort(reader, context, mapper));
        reader.moveUp();
      }
      else {
        c.setQuery(unmarshalNode(null, reader, context, mapper));
      }

      reader.moveUp();
    }

    return c;
  }
}
