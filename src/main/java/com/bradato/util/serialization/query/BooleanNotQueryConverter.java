/*
 * Serializes a NOT query that wraps a single subquery: boost and parameters through the base
 * class, then the wrapped query as a direct child element. Unmarshal treats every child other than
 * parameter as the wrapped query.
 */
package com.bradato.util.serialization.query;

import com.bradato.model.query.BooleanNotQuery;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * A converter for a BooleanNotQuery object.
 * <pre>
 * &lt;booleanNotQuery&gt;
 *   &lt;query query="format" /&gt;
 * &lt;/booleanNotQuery&gt;
 * </pre>
 */
public class BooleanNotQueryConverter extends AbstractQueryConverter {

  public static final String ALIAS = "booleanNotQuery";

  @SuppressWarnings("rawtypes")
  @Override
  public boolean canConvert(Class clazz) {
    return BooleanNotQuery.class.equals(clazz);
  }

  @Override
  public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {

    BooleanNotQuery bnq = (BooleanNotQuery) source;
    marshalBoost(bnq, writer);
    marshalParameters(bnq, writer, context);
    marshalNode(bnq.getQuery(), writer, context, mapper);
  }

  @Override
  public BooleanNotQuery unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {

    BooleanNotQuery bnq = new BooleanNotQuery();
    unmarshalBoost(bnq, reader);
    while(reader.hasMoreChildren()) {
      reader.moveDown();
      String name = reader.getNodeName();
      if(name.equals("parameter")) {
        unmarshalParameter(bnq, reader, context);
      } else {
        // setQuery overwrites, so when several non-parameter children are present only the last
        // one is kept. With none, setQuery is never called and the query keeps whatever the
        // constructor left.
        bnq.setQuery(unmarshalNode(bnq, reader, context, mapper));
      }
      reader.moveUp();
    }

    return bnq;
  }

}
