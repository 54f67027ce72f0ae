/*
 * Converts a clause context, which wraps one expression with an optional clause name and alias.
 * Both names are attributes and the wrapped expression is a single child element. A null clause
 * name or argument is simply not written, and unmarshal turns each absent part back into null.
 */
package com.bradato.util.serialization.fields;

import com.bradato.model.request.fields.ClauseContext;
import com.bradato.model.request.fields.FieldExpression;
import com.bradato.util.serialization.AbstractConverter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class ClauseContextConverter extends AbstractConverter {
  
  @Override
  public boolean canConvert(Class type) {
    return ClauseContext.class.equals(type);
  }
  
  @Override
  public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
    ClauseContext clause = (ClauseContext) source;
    
    String name = clause.getClauseName();
    // A null name skips the attribute; getAttribute then returns null on read, so null survives
    // the round trip.
    if (name != null) {
      writer.addAttribute("clause", name);
    }
    
    if (clause.containsAlias()) {
      writer.addAttribute("alias", clause.getAlias());
    }
    
    FieldExpression argument = clause.getExpression();
    if (argument != null) {
      writer.startNode(getAlias(argument, mapper));
      context.convertAnother(argument);
      writer.endNode();
    }
  }

  @Override
  public ClauseContext unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    String clause = reader.getAttribute("clause");
    String alias = reader.getAttribute("alias");
    
    FieldExpression arg = null;
    // Only the first child is read as the wrapped expression.
    if( reader.hasMoreChildren() ) {
      reader.moveDown();
      arg = (FieldExpression) context.convertAnother( null, getClass(mapper, reader.getNodeName()));
      reader.moveUp();
    }
    
    return new ClauseContext(arg, clause, alias);
  }
}
