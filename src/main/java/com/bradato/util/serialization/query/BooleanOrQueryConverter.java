/*
 * Serializes an OR of subqueries: boost and parameters through the base class, then each subquery
 * written as its own child element without a wrapper. Unmarshal reads each non-parameter child as
 * a subquery and appends it, so document order becomes subquery order.
 */
package com.bradato.util.serialization.query;

import com.bradato.model.query.BooleanOrQuery;
import com.bradato.model.query.Query;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * A converter for a BooleanOrQuery object.
 * <pre>
 * &lt;booleanOrQuery&gt;
 *   &lt;query query="one or" /&gt;
 *   &lt;query query="other" /&gt;
 * &lt;/booleanOrQuery&gt;
 * </pre>
 */
public class BooleanOrQueryConverter extends AbstractQueryConverter {

  public static final String ALIAS = "booleanOrQuery";

  @SuppressWarnings("rawtypes")
  @Override
  public boolean canConvert(Class clazz) {
    return BooleanOrQuery.class.equals(clazz);
  }

  @Override
  public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
    BooleanOrQuery boq = (BooleanOrQuery) source;
    marshalBoost(boq, writer);
    marshalParameters(boq, writer, context);
    // Iteration order decides element order; for alternatives x then y, x is written first and is
    // added first when read back.
    for (Query q : boq) {
      marshalNode(q, writer, context, mapper);
    }
  }

  @Override
  public BooleanOrQuery unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {

    BooleanOrQuery boq = new BooleanOrQuery();
    unmarshalBoost(boq, reader);
    while(reader.hasMoreChildren()) {
      reader.moveDown();
      String name = reader.getNodeName();
      if(name.equals("parameter")) {
        unmarshalParameter(boq, reader, context);
      } else {
        // Every child that is not named parameter is treated as a subquery, and parameters may sit
        // anywhere among them; an element with no children gives an empty BooleanOrQuery.
        boq.add(unmarshalNode(boq, reader, context, mapper));
      }
      reader.moveUp();
    }

    return boq;
  }

}
