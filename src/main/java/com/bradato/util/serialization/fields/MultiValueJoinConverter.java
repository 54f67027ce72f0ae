/*
 * Converts MultiValueJoin objects to and from XStream's tree form: the delimiter and optional
 * alias become attributes, and the wrapped field expression, if any, becomes a single child
 * element named by the mapper alias of its class. On reading, the child's element name is mapped
 * back to a class and the context runs the matching converter, so the inner expression can be any
 * field type that has its own registered converter.
 */
package com.bradato.util.serialization.fields;

import com.bradato.model.request.fields.FieldExpression;
import com.bradato.model.request.fields.MultiValueJoin;
import com.bradato.util.serialization.AbstractConverter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * Handles serialization of MultiValueJoin objects.
 * 
 *
 */
public class MultiValueJoinConverter extends AbstractConverter {
  
  @Override
  public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
    return MultiValueJoin.class.equals(type);
  }

  @Override
  public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
    MultiValueJoin function = (MultiValueJoin)source;
    writer.addAttribute("delimiter", function.getDelimiter());
    if (function.containsAlias()) {
      writer.addAttribute("alias", function.getAlias());
    }
    FieldExpression argument = function.getExpression();
    if (argument != null) {
      writer.startNode(getAlias(argument, mapper));
      context.convertAnother(argument);
      writer.endNode();
    }
  }

  @Override
  public MultiValueJoin unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    String alias = reader.getAttribute("alias");
    String delimiter = reader.getAttribute("delimiter");
    FieldExpression arg = null;
    if (reader.hasMoreChildren()) {
      reader.moveDown();
      // Only the first child is read, and a missing delimiter attribute is passed to the
      // constructor as null.
      arg = (FieldExpression)context.convertAnother(null, getClass(mapper, reader.getNodeName()));
      reader.moveUp();
    }
    return new MultiValueJoin(arg, delimiter, alias);
  }

}
