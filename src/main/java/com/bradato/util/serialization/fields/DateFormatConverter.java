/*
 * Converts a date format expression: the format pattern and optional alias are attributes, and the
 * formatted argument is one child element. On read the attributes come first, because getAttribute
 * applies to the element the reader is on; then the first child, if any, becomes the argument.
 */
package com.bradato.util.serialization.fields;

import com.bradato.model.request.fields.DateFormat;
import com.bradato.model.request.fields.FieldExpression;
import com.bradato.util.serialization.AbstractConverter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class DateFormatConverter extends AbstractConverter {

  @Override
  public boolean canConvert(Class type) {
    return DateFormat.class.equals(type);
  }

  @Override
  public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
    DateFormat function = (DateFormat) source;

    // On read the format is passed to the constructor as given, which is null if the attribute is
    // absent.
    writer.addAttribute("format", function.getFormat());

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
  public DateFormat unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    String alias = reader.getAttribute("alias");
    String format = reader.getAttribute("format");
    
    FieldExpression arg = null;
    // Only the first child is read; with no child the argument stays null.
    if( reader.hasMoreChildren() ) {
      reader.moveDown();
      arg = (FieldExpression) context.convertAnother( null, getClass(mapper, reader.getNodeName()));
      reader.moveUp();
    }

    return new DateFormat(arg, format, alias);
  }
}
