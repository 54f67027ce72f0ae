package com.bradato.util.serialization.query;

import com.bradato.model.query.SubQuery;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * A converter for a SubQuery object.
 * <pre>
 * &lt;subQuery boost="200"&gt;
 *   &lt;query query="frog" /&gt;
 * &lt;/subQuery&gt;
 * </pre>
 */
public class SubQueryConverter extends AbstractQueryConverter {

  public static final String ALIAS = "subQuery";

  @SuppressWarnings("rawtypes")
  @Override
  public boolean canConvert(Class clazz) {
    return SubQuery.class.equals(clazz);
  }

  @Override
  public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
    SubQuery sq = (SubQuery) source;
    marshalBoost(sq, writer);
    marshalParameters(sq, writer, context);
    // The wrapped query is written directly as a child under its own alias, after the parameters.
    marshalNode(sq.getQuery(), writer, context, mapper);
  }

  @Override
  public SubQuery unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {

    SubQuery sq = new SubQuery();
    unmarshalBoost(sq, reader);
    // Each non-parameter child replaces the previous one, so with several only the last is kept.
    while(reader.hasMoreChildren()) {
      reader.moveDown();
      String name = reader.getNodeName();
      if(name.equals("parameter")) {
        unmarshalParameter(sq, reader, context);
      } else {
        sq.setQuery(unmarshalNode(sq, reader, context, mapper));
      }
      reader.moveUp();
    }

    return sq;
  }

}
