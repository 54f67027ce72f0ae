/*
 * Reads and writes Reciprocal objects: the factor, slope and intercept doubles and the optional
 * alias are written as attributes, and the inner field expression, when present, as one child
 * element named by the mapper alias of its class.
 */
package com.bradato.util.serialization.fields;

import com.bradato.model.request.fields.FieldExpression;
import com.bradato.model.request.fields.Reciprocal;
import com.bradato.util.serialization.AbstractConverter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * For serializing {@link Reciprocal} objects.
 * 
 *
 */
public class ReciprocalConverter extends AbstractConverter {

  public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
    return Reciprocal.class.equals(type);
  }

  public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
    Reciprocal function = (Reciprocal)source;
    // Double.toString keeps the full precision of each value, so 0.25 is written as "0.25".
    writer.addAttribute("factor", Double.toString(function.getFactor()));
    writer.addAttribute("slope", Double.toString(function.getSlope()));
    writer.addAttribute("intercept", Double.toString(function.getIntercept()));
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

  public Reciprocal unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    // The third argument is the default handed to the base helper for an absent attribute: 1.0 for
    // factor and slope, 0.0 for intercept.
    double factor = getAttribute(reader, "factor", 1.0);
    double slope = getAttribute(reader, "slope", 1.0);
    double intercept = getAttribute(reader, "intercept", 0.0);
    String alias = reader.getAttribute("alias");
    FieldExpression arg = null;
    if (reader.hasMoreChildren()) {
      reader.moveDown();
      // The child's element name is looked up in the mapper to find its class, which matches the
      // name marshal wrote with getAlias and so selects the right nested converter.
      arg = (FieldExpression)context.convertAnother(null, getClass(mapper, reader.getNodeName()));
      reader.moveUp();
    }
    return new Reciprocal(arg, factor, slope, intercept, alias);
  }


}
