/*
 * Serializes an AND of subqueries: boost and parameters through the base class, then each subquery
 * written directly as a child element with no wrapper, in iteration order. Unmarshal treats every
 * child named parameter as a parameter and every other child as a subquery.
 */
package com.bradato.util.serialization.query;

import com.bradato.model.query.BooleanAndQuery;
import com.bradato.model.query.Query;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * A converter for a BooleanAndQuery object.
 * <pre>
 * &lt;booleanAndQuery&gt;
 *   &lt;query query="this and" /&gt;
 *   &lt;query query="that" /&gt;
 * &lt;/booleanAndQuery&gt;
 * </pre>
 */
public class BooleanAndQueryConverter extends AbstractQueryConverter {

  public static final String ALIAS = "booleanAndQuery";

  @SuppressWarnings("rawtypes")
  @Override
  public boolean canConvert(Class clazz) {
    return BooleanAndQuery.class.equals(clazz);
  }

  @Override
  public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
    BooleanAndQuery baq = (BooleanAndQuery) source;
    marshalBoost(baq, writer);
    marshalParameters(baq, writer, context);
    // With subqueries a, b, c this writes three child elements in that order, and unmarshal's add
    // calls restore the same order.
    for (Query q : baq) {
      marshalNode(q, writer, context, mapper);
    }
  }

  @Override
  public BooleanAndQuery unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {

    BooleanAndQuery baq = new BooleanAndQuery();
    unmarshalBoost(baq, reader);
    while(reader.hasMoreChildren()) {
      reader.moveDown();
      String name = reader.getNodeName();
      if(name.equals("parameter")) {
        unmarshalParameter(baq, reader, context);
      } else {
        // Any element not named parameter is passed to unmarshalNode, so an empty booleanAndQuery
        // element yields a BooleanAndQuery with no subqueries, and parameter elements may appear
        // anywhere among the subqueries.
        baq.add(unmarshalNode(baq, reader, context, mapper));
      }
      reader.moveUp();
    }

    return baq;
  }

}
