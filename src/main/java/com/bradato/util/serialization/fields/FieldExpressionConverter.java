/*
 * Shared helpers for converters whose expressions have fixed-position argument children. Each
 * argument is written as one child element, and a missing argument becomes an empty element named
 * null. Each read call consumes exactly one child.
 */
package com.bradato.util.serialization.fields;

import com.bradato.model.request.fields.FieldExpression;
import com.bradato.util.FieldExpressionFactory;
import com.bradato.util.serialization.AbstractConverter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * Base class for converters for subclasses of {@link FieldExpression} to reduce boilerplate.
 */
abstract class FieldExpressionConverter extends AbstractConverter {
  /** For use by subclasses creating complex function calls */
  protected static final FieldExpressionFactory F = FieldExpressionFactory.getInstance();

  protected void marshalFieldExpression(FieldExpression arg, HierarchicalStreamWriter writer, MarshallingContext context) {
    if (arg != null) {
      // The element name comes from getAlias, and unmarshalFieldExpression maps it back to a class
      // with getClass, so both directions depend on the same mapper.
      writer.startNode(getAlias(arg, mapper));
      context.convertAnother(arg);
      writer.endNode();
    } else {
      writer.startNode("null");
      writer.endNode();
    }
  }

  protected FieldExpression unmarshalFieldExpression(HierarchicalStreamReader reader, UnmarshallingContext context) {
    
    // Call this only while an unread child remains. The finally block steps back up even on the
    // early null return or a failed conversion, so the next call starts at the following sibling.
    reader.moveDown();
    try {
      String name = reader.getNodeName();
      if (name.equals("null")) {
        return null;
      }
      return (FieldExpression) context.convertAnother(null, getClass(mapper, name));
    } finally {
      reader.moveUp();
    }
  }

}
