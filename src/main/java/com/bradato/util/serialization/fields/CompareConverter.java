/*
 * Converts a comparison with an operator, an optional alias and exactly two operand positions.
 * Unlike the list-based converters, each position always gets a child element: a missing operand
 * is written as an empty element named "null". unmarshal reads two children by position, so it
 * still assigns the second operand correctly.
 */
package com.bradato.util.serialization.fields;

import com.bradato.model.request.fields.Compare;
import com.bradato.model.request.fields.FieldExpression;
import com.bradato.util.serialization.AbstractConverter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class CompareConverter extends AbstractConverter {

  @Override
  public boolean canConvert(Class type) {
    return Compare.class.equals(type);
  }

  @Override
  public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
    Compare function = (Compare) source;
    writer.addAttribute("op", function.getOperator().toString());

    if (function.containsAlias()) {
      writer.addAttribute("alias", function.getAlias());
    }
    
    marshalFieldExpression(function.getFirstArgument(), writer, context);
    marshalFieldExpression(function.getSecondArgument(), writer, context);

  }

  @Override
  public Compare unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    Compare.Operator op = Compare.Operator.valueOf(reader.getAttribute("op"));
    String alias = reader.getAttribute("alias");
    FieldExpression first = unmarshalFieldExpression(reader, context);
    FieldExpression second = unmarshalFieldExpression(reader, context);
    return new Compare(op, first, second, alias);
  }

  /**
   * Writes one child element per call, the placeholder included, so every position exists on read.
   */
  private void marshalFieldExpression(FieldExpression arg, HierarchicalStreamWriter writer, MarshallingContext context) {
    if (arg != null) {
      writer.startNode(getAlias(arg, mapper));
      context.convertAnother(arg);
      writer.endNode();
    } else {
      writer.startNode("null");
      writer.endNode();
    }
  }

  /**
   * Expects a child to be present and does not check hasMoreChildren first.
   */
  private FieldExpression unmarshalFieldExpression(HierarchicalStreamReader reader, UnmarshallingContext context) {
    reader.moveDown();
    // finally runs moveUp both on the early null return and on a failed conversion, so the reader
    // is back on the comparison element for the second call.
    try {
      String name = reader.getNodeName();
      if (name.equals("null")) {
        return null;
      }
      return (FieldExpression) context.convertAnother( null, getClass(mapper, name));
    } finally {
      reader.moveUp();
    }
  }

}
