/*
 * Reads and writes SubString objects, storing offset, length and an optional alias as attributes,
 * and the wrapped field expression, if any, as a single child element named after its mapped class
 * alias.
 */
package com.bradato.util.serialization.fields;

import com.bradato.model.request.fields.FieldExpression;
import com.bradato.model.request.fields.SubString;
import com.bradato.util.serialization.AbstractConverter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * For serializing {@link SubString} objects.
 * 
 *
 */
public class SubStringConverter extends AbstractConverter {

  public boolean canConvert(@SuppressWarnings("rawtypes") Class clazz) {
    return SubString.class.equals(clazz);
  }

  public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
    SubString function = (SubString)source;
    writer.addAttribute("offset", Integer.toString(function.getOffset()));
    writer.addAttribute("length", Integer.toString(function.getLength()));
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

  public SubString unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    String alias = reader.getAttribute("alias");
    // offset and length are required: a missing attribute hands Integer.parseInt a null, which
    // throws NumberFormatException, and non-numeric text such as "abc" throws the same.
    int offset = Integer.parseInt(reader.getAttribute("offset"));
    int length= Integer.parseInt(reader.getAttribute("length"));
    FieldExpression arg = null;
    if (reader.hasMoreChildren()) {
      reader.moveDown();
      // Only the first child is consumed, and its element name is mapped back to a class so the
      // matching converter builds the inner expression.
      arg = (FieldExpression)context.convertAnother(null, getClass(mapper, reader.getNodeName()));
      reader.moveUp();
    }
    return new SubString(arg, offset, length, alias);
  }

}
