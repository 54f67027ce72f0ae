/*
 * Converts a date difference between two operands in a given calendar field. The field and
 * optional alias are attributes, and the two operands are child elements, written and read first
 * then second by the helpers inherited from FieldExpressionConverter.
 */
package com.bradato.util.serialization.fields;

import com.bradato.model.CalendarField;
import com.bradato.model.request.fields.DateDiff;
import com.bradato.model.request.fields.FieldExpression;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class DateDiffConverter extends FieldExpressionConverter {

  @Override
  public boolean canConvert(Class type) {
    return DateDiff.class.equals(type);
  }

  @Override
  public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
    DateDiff function = (DateDiff) source;
    writer.addAttribute("field", function.getCalendarField().toString());
    
    if (function.containsAlias()) {
      writer.addAttribute("alias", function.getAlias());
    }
    
    marshalFieldExpression(function.getFirstArgument(), writer, context);
    marshalFieldExpression(function.getSecondArgument(), writer, context);
  }

  @Override
  public FieldExpression unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    // Attributes are read before the helpers descend into the children.
    String alias = reader.getAttribute("alias");
    CalendarField field = CalendarField.valueOf(reader.getAttribute("field"));
    FieldExpression first = unmarshalFieldExpression(reader, context); 
    FieldExpression second = unmarshalFieldExpression(reader, context); 
    // Operands are passed in the order they were read, first child first.
    return F.dateDiff(field, first, second).as(alias);
  }

}
