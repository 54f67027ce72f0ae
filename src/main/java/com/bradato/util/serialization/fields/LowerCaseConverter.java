/*
 * Converts a lower-case expression: an optional alias attribute and at most one child holding the
 * wrapped expression. The child is written and read through XStream's nested conversion, so it may
 * be any expression type that has a registered converter.
 */
package com.bradato.util.serialization.fields;

import com.bradato.model.request.fields.FieldExpression;
import com.bradato.model.request.fields.LowerCase;
import com.bradato.util.serialization.AbstractConverter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * XStream converter for {@link LowerCase}.
 */
public class LowerCaseConverter extends AbstractConverter {
  
  /** {@inheritDoc} */
  @Override
  public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
    return LowerCase.class.equals(type);
  }

  /** {@inheritDoc} */
  @Override
  public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
    LowerCase function = (LowerCase) source;

    if (function.containsAlias()) {
      writer.addAttribute("alias", function.getAlias());
    }

    FieldExpression argument = function.getExpression();
    // A null expression writes no child, so unmarshal finds no children and passes null to the
    // constructor, and null round-trips.
    if (argument != null) {
      writer.startNode(getAlias(argument, mapper));
      context.convertAnother(argument);
      writer.endNode();
    }
  }

  /** {@inheritDoc} */
  @Override
  public LowerCase unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    String alias = reader.getAttribute("alias");
    FieldExpression arg = null;
    if (reader.hasMoreChildren()) {
      reader.moveDown();
      // The child's element name picks the class through getClass, and convertAnother hands the
      // subtree to that class's converter.
      arg = (FieldExpression) context.convertAnother(null, getClass(mapper, reader.getNodeName()));
      reader.moveUp();
    }
    return new LowerCase(arg, alias);
  }
}
