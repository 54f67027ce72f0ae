/*
 * Converts a constant value together with its declared type. marshal stores the type, the encoded
 * value and an optional alias as attributes, with no child elements. unmarshal reads the type
 * first and uses it to pick the parser for the value string. encode and the switch in unmarshal
 * form matching pairs, so a type handled in one must be handled in the other.
 */
package com.bradato.util.serialization.fields;

import com.bradato.model.geometry.Point;
import com.bradato.model.request.fields.ConstantExpression;
import com.bradato.util.BradatoDateFormat;
import com.bradato.util.serialization.AbstractConverter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.math.BigDecimal;
import java.util.Date;

public class ConstantExpressionConverter extends AbstractConverter {

  @Override
  public boolean canConvert(Class type) {
    return ConstantExpression.class.equals(type);
  }

  @Override
  public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
    ConstantExpression function = (ConstantExpression) source;

    writer.addAttribute("type", function.getType().toString());

    Object value = function.getValue();
    // A null value writes no value attribute, and unmarshal then returns a constant with a null
    // value before reaching the switch.
    if (value != null) {
      writer.addAttribute("value", encode(function.getType(), value));
    }
    if (function.containsAlias()) {
      writer.addAttribute("alias", function.getAlias());
    }
  }

  @Override
  public ConstantExpression unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    ConstantExpression.Type type = ConstantExpression.Type.valueOf(reader.getAttribute("type"));
    String value = reader.getAttribute("value");
    String alias = reader.getAttribute("alias");
    
    if (value == null) {
      return new ConstantExpression(type, null, alias);
    }

    // Example: an INTEGER 42 is written as "42" and parsed back by Integer.valueOf. BOOLEAN uses
    // Boolean.valueOf, so any text other than "true", ignoring case, becomes false.
    switch(type) {
      case STRING: return new ConstantExpression(type, value, alias);
      case DATE: return new ConstantExpression(type, BradatoDateFormat.parse(value).getTime(), alias);
      case POINT: return new ConstantExpression(type, Point.valueOf(value), alias);
      case INTEGER: return new ConstantExpression(type, Integer.valueOf(value), alias);
      case LONG: return new ConstantExpression(type, Long.valueOf(value), alias);
      case FLOAT: return new ConstantExpression(type, Float.valueOf(value), alias);
      case DOUBLE: return new ConstantExpression(type, Double.valueOf(value), alias);
      case BOOLEAN: return new ConstantExpression(type, Boolean.valueOf(value), alias);
      case DECIMAL: return new ConstantExpression(type, new BigDecimal(value), alias);
    }

    // Reached only for a type with no case above.
    throw new IllegalArgumentException("Unknown type");
  }

  /**
   * DATE and POINT need their own text forms; every other type relies on toString, which the
   * matching valueOf or BigDecimal constructor parses back.
   */
  private String encode(ConstantExpression.Type type, Object value) {
    switch(type) {
      case DATE: return formatDate(value);
      case POINT: return ((Point) value).toHexString();
    }

    return value.toString();
  }

  /**
   * Accepts milliseconds as a Long or as a Date; any other value yields null.
   */
  private String formatDate(Object value) {
    if (value instanceof Long) {
      return BradatoDateFormat.formatMilliseconds(new Date((Long) value));
    }
    if (value instanceof Date) {
      return BradatoDateFormat.formatMilliseconds((Date) value);
    }
    return null;
  }

}
