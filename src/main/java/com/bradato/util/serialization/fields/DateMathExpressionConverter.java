/*
 * Converts a date-math expression to and from XStream's tree form. The output is a calendar-field
 * attribute, an optional alias attribute and exactly two child elements: the date, then the
 * amount. Both directions go through the base-class helpers, which fill both child positions even
 * when an argument is null, and reading rebuilds the expression through the factory F.
 */
package com.bradato.util.serialization.fields;

import com.bradato.model.CalendarField;
import com.bradato.model.request.fields.DateMathExpression;
import com.bradato.model.request.fields.FieldExpression;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * XStream converter for {@link DateMathExpression}.
 */
public class DateMathExpressionConverter extends FieldExpressionConverter {
  
  /** {@inheritDoc} */
  @Override
  public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
    return DateMathExpression.class.equals(type);
  }

  /** {@inheritDoc} */
  @Override
  public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
    DateMathExpression function = (DateMathExpression) source;

    writer.addAttribute("field", function.getCalendarField().toString());
    if (function.containsAlias()) {
      writer.addAttribute("alias", function.getAlias());
    }

    // Order is the contract here: unmarshal reads the first child as the date and the second as
    // the amount, so swapping these two calls swaps the arguments on read.
    marshalFieldExpression(function.getFirstArgument(), writer, context);
    marshalFieldExpression(function.getSecondArgument(), writer, context);
  }

  /** {@inheritDoc} */
  @Override
  public FieldExpression unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    String alias = reader.getAttribute("alias");
    // valueOf accepts only an exact constant name, so this round-trips only while CalendarField's
    // toString yields that name; an unknown name throws IllegalArgumentException.
    CalendarField field = CalendarField.valueOf(reader.getAttribute("field"));
    FieldExpression date = unmarshalFieldExpression(reader, context);
    FieldExpression amount = unmarshalFieldExpression(reader, context);
    return F.dateAdd(field, date, amount).as(alias);
  }

}
