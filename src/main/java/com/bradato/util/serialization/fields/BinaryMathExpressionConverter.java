/*
 * Converts a binary math expression. The method, multi-value mode and optional alias become
 * attributes, and the two operands become child elements through helpers inherited from
 * FieldExpressionConverter. Reading mirrors writing, so marshal and unmarshal must keep the same
 * operand order.
 */
package com.bradato.util.serialization.fields;

import com.bradato.model.request.fields.BinaryMathExpression;
import com.bradato.model.request.fields.FieldExpression;
import com.bradato.model.request.fields.MultiValueMode;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class BinaryMathExpressionConverter extends FieldExpressionConverter {
  
  @Override
  public boolean canConvert(Class type) {
    return BinaryMathExpression.class.equals(type);
  }

  @Override
  public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
    BinaryMathExpression function = (BinaryMathExpression) source;
    writer.addAttribute("method", function.getMethod().toString());
    // The mode must not be null here, since toString is called on it.
    writer.addAttribute("multiValueMode", function.getMultiValueMode().toString());

    if (function.containsAlias()) {
      writer.addAttribute("alias", function.getAlias());
    }
    
    // The first operand is written before the second, and unmarshal reads the children by position
    // in that order.
    marshalFieldExpression(function.getFirstArgument(), writer, context);
    marshalFieldExpression(function.getSecondArgument(), writer, context);
  }

  @Override
  public BinaryMathExpression unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    // Attributes are read before the helpers move into child elements, because getAttribute reads
    // the element the reader is currently on.
    BinaryMathExpression.Method method = BinaryMathExpression.Method.valueOf(reader.getAttribute("method"));
    MultiValueMode multiValueMode = MultiValueMode.valueOf(reader.getAttribute("multiValueMode"));
    String alias = reader.getAttribute("alias");

    FieldExpression first = unmarshalFieldExpression(reader, context);
    FieldExpression second = unmarshalFieldExpression(reader, context);
    return new BinaryMathExpression(method, first, second, multiValueMode, alias);
  }
}
