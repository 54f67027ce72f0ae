/*
 * Converts a coalesce expression, an ordered list of operands plus an optional alias. Each operand
 * is written as its own child element, and unmarshal gathers all children back into an array in
 * document order, which keeps the operand order.
 */
package com.bradato.util.serialization.fields;

import com.bradato.model.request.fields.Coalesce;
import com.bradato.model.request.fields.FieldExpression;
import com.bradato.util.serialization.AbstractConverter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.ArrayList;
import java.util.List;

public class CoalesceConverter extends AbstractConverter {

  @Override
  public boolean canConvert(Class type) {
    return Coalesce.class.equals(type);
  }

  @Override
  public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
    Coalesce function = (Coalesce) source;

    if (function.containsAlias()) {
      writer.addAttribute("alias", function.getAlias());
    }
    
    FieldExpression[] args = function.getArguments();
    // A null or empty array writes no children and comes back as an empty array.
    if (args != null && args.length > 0) {
      for (int i = 0; i < args.length; i++) {
        writer.startNode(getAlias(args[i], mapper));
        context.convertAnother(args[i]);
        writer.endNode();
      }
    }
    
  }

  @Override
  public Coalesce unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    
    String alias = reader.getAttribute("alias");
    
    List<FieldExpression> args = new ArrayList<FieldExpression>();
    // The loop reads every child; the moveUp after each conversion returns to this element before
    // the check for another.
    while(reader.hasMoreChildren()) {
      reader.moveDown();
      args.add((FieldExpression) context.convertAnother( null, getClass(mapper, reader.getNodeName())));
      reader.moveUp();
    }
    
    return new Coalesce(args.toArray(new FieldExpression[args.size()]), alias);
  }
}
