/*
 * Converts a date expression that applies a calendar field to one argument: the field and optional
 * alias become attributes, and the argument becomes a single child element. unmarshal reads both
 * attributes before descending, converts the first child by its element name, and rebuilds the
 * expression with the alias applied through as.
 */
package com.bradato.util.serialization.fields;

import com.bradato.model.CalendarField;
import com.bradato.model.request.fields.DateExpression;
import com.bradato.model.request.fields.FieldExpression;
import com.bradato.util.serialization.AbstractConverter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class DateExpressionConverter extends AbstractConverter {

  @Override
  public boolean canConvert(Class type) {
    return DateExpression.class.equals(type);
  }

  @Override
  public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
    DateExpression function = (DateExpression) source;
    // The field is written with toString and read back with CalendarField.valueOf, so both must
    // use the same constant name.
    writer.addAttribute("field", function.getCalendarField().toString());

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
  public FieldExpression unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    String alias = reader.getAttribute("alias");
    CalendarField field = CalendarField.valueOf(reader.getAttribute("field"));
    
    FieldExpression arg = null;
    // With no child element the argument stays null.
    if( reader.hasMoreChildren() ) {
      reader.moveDown();
      arg = (FieldExpression) context.convertAnother( null, getClass(mapper, reader.getNodeName()));
      reader.moveUp();
    }
    
    return new DateExpression(field, arg).as(alias);
  }

}
