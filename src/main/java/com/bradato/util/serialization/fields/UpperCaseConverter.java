/*
 * Converts UpperCase objects to and from XStream's tree form: an optional alias attribute and, if
 * the object wraps a field expression, one child element whose name is the mapper alias of that
 * expression's class. Unmarshalling mirrors this by mapping the child's element name back to a
 * class and letting the context pick its converter, so expressions can nest to any depth.
 */
package com.bradato.util.serialization.fields;

import com.bradato.model.request.fields.FieldExpression;
import com.bradato.model.request.fields.UpperCase;
import com.bradato.util.serialization.AbstractConverter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * For serializing {@link UpperCase} objects.
 * 
 *
 */
public class UpperCaseConverter extends AbstractConverter {
  
  /**
   * {@inheritDoc}
   * @see com.thoughtworks.xstream.converters.ConverterMatcher#canConvert(java.lang.Class)
   */
  @Override
  public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
    return UpperCase.class.equals(type);
  }

  /**
   * {@inheritDoc}
   * @see com.thoughtworks.xstream.converters.Converter#marshal(java.lang.Object, com.thoughtworks.xstream.io.HierarchicalStreamWriter, com.thoughtworks.xstream.converters.MarshallingContext)
   */
  @Override
  public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
    UpperCase function = (UpperCase)source;
    // Alias is written only when present, so on reading, getAttribute returns null for objects
    // that had none.
    if (function.containsAlias()) {
      writer.addAttribute("alias", function.getAlias());
    }
    FieldExpression argument = function.getExpression();
    if (argument != null) {
      // The child name comes from the mapper rather than a fixed tag, which is what lets unmarshal
      // recover the concrete expression class.
      writer.startNode(getAlias(argument, mapper));
      context.convertAnother(argument);
      writer.endNode();
    }
  }

  /**
   * {@inheritDoc}
   * @see com.thoughtworks.xstream.converters.Converter#unmarshal(com.thoughtworks.xstream.io.HierarchicalStreamReader, com.thoughtworks.xstream.converters.UnmarshallingContext)
   */
  @Override
  public UpperCase unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    String alias = reader.getAttribute("alias");
    FieldExpression arg = null;
    // At most one child is expected; with none, the UpperCase gets a null expression.
    if (reader.hasMoreChildren()) {
      reader.moveDown();
      arg = (FieldExpression)context.convertAnother(null, getClass(mapper, reader.getNodeName()));
      reader.moveUp();
    }
    return new UpperCase(arg, alias);
  }

}
