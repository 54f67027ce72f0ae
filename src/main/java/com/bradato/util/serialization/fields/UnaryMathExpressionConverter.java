/*
 * Reads and writes UnaryMathExpression objects: the Method enum constant and the optional alias
 * become attributes, and the single operand expression, if present, becomes a child element named
 * after its class's mapper alias.
 */
package com.bradato.util.serialization.fields;

import com.bradato.model.request.fields.FieldExpression;
import com.bradato.model.request.fields.UnaryMathExpression;
import com.bradato.util.serialization.AbstractConverter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * For serializing {@link UnaryMathExpression} objects.
 * 
 *
 */
public class UnaryMathExpressionConverter extends AbstractConverter {
  
  @Override
  public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
    return UnaryMathExpression.class.equals(type);
  }

  @Override
  public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
    UnaryMathExpression function = (UnaryMathExpression)source;
    // getMethod() must be non-null here, since calling toString on a null method throws
    // NullPointerException.
    writer.addAttribute("method", function.getMethod().toString());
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
  public UnaryMathExpression unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    // valueOf is case-sensitive and, unlike the scope modes, the text is not upper-cased; a
    // missing method attribute makes valueOf throw NullPointerException, and an unknown name
    // throws IllegalArgumentException.
    UnaryMathExpression.Method method = UnaryMathExpression.Method.valueOf(reader.getAttribute("method"));
    String alias = reader.getAttribute("alias");
    FieldExpression arg = null;
    if (reader.hasMoreChildren()) {
      reader.moveDown();
      // The operand's element name is mapped to its class so the context can dispatch to that
      // class's converter.
      arg = (FieldExpression)context.convertAnother(null, getClass(mapper, reader.getNodeName()));
      reader.moveUp();
    }
    return new UnaryMathExpression(method, arg, alias);
  }
}
