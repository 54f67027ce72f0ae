/*
 * Converts a concatenation: the multi-value mode and optional alias are attributes, and each
 * operand is its own child element in array order. unmarshal reads all children back into an
 * array, so the operand order survives the round trip.
 */
package com.bradato.util.serialization.fields;

import com.bradato.model.request.fields.Concat;
import com.bradato.model.request.fields.FieldExpression;
import com.bradato.model.request.fields.MultiValueMode;
import com.bradato.util.serialization.AbstractConverter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.ArrayList;
import java.util.List;

public class ConcatConverter extends AbstractConverter {

  @Override
  public boolean canConvert(Class type) {
    return Concat.class.equals(type);
  }

  @Override
  public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
    Concat function = (Concat) source;

    // Calling toString means a null mode cannot be written; on read, valueOf then needs the same
    // constant name.
    writer.addAttribute("multiValueMode", function.getMultiValueMode().toString());

    if (function.containsAlias()) {
      writer.addAttribute("alias", function.getAlias());
    }
    
    FieldExpression[] args = function.getArguments();
    // A null or empty array writes no children; on read that gives an empty array.
    if (args != null && args.length > 0) {
      for (int i = 0; i < args.length; i++) {
        writer.startNode(getAlias(args[i], mapper));
        context.convertAnother(args[i]);
        writer.endNode();
      }
    }
    
  }

  @Override
  public Concat unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    
    String alias = reader.getAttribute("alias");
    MultiValueMode multiValueMode = MultiValueMode.valueOf(reader.getAttribute("multiValueMode"));
    
    List<FieldExpression> args = new ArrayList<FieldExpression>();
    // Each child is converted to the class named by its element name, then moveUp returns to this
    // element for the next check.
    while(reader.hasMoreChildren()) {
      reader.moveDown();
      args.add((FieldExpression) context.convertAnother( null, getClass(mapper, reader.getNodeName())));
      reader.moveUp();
    }
    
    return new Concat(args.toArray(new FieldExpression[args.size()]), multiValueMode, alias);
  }
}
