/*
 * Converts a boolean expression holding an operator and any number of operands. The operator and
 * optional alias are attributes, and each operand is its own child element in array order.
 * unmarshal collects every child back into an array, so the operand count and order survive the
 * round trip.
 */
package com.bradato.util.serialization.fields;

import com.bradato.model.request.fields.BooleanExpression;
import com.bradato.model.request.fields.FieldExpression;
import com.bradato.util.serialization.AbstractConverter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.ArrayList;
import java.util.List;

public class BooleanExpressionConverter extends AbstractConverter {

  @Override
  public boolean canConvert(Class type) {
    return BooleanExpression.class.equals(type);
  }

  @Override
  public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
    BooleanExpression function = (BooleanExpression) source;

    writer.addAttribute("op", function.getOperator().toString());

    if (function.containsAlias()) {
      writer.addAttribute("alias", function.getAlias());
    }

    FieldExpression[] args = function.getArguments();
    // A null or empty array writes no children; read back, this gives an empty array, not null.
    if (args != null && args.length > 0) {
      for (int i = 0; i < args.length; i++) {
        writer.startNode(getAlias(args[i], mapper));
        context.convertAnother(args[i]);
        writer.endNode();
      }
    }
  }

  @Override
  public BooleanExpression unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {

    // Both attributes are taken before the loop descends into the children.
    String alias = reader.getAttribute("alias");

    BooleanExpression.Operator op = BooleanExpression.Operator.valueOf(reader.getAttribute("op"));

    List<FieldExpression> args = new ArrayList<FieldExpression>();
    // Each moveDown is paired with a moveUp, so the next hasMoreChildren check is made on this
    // element again.
    while(reader.hasMoreChildren()) {
      reader.moveDown();
      args.add((FieldExpression) context.convertAnother( null, getClass(mapper, reader.getNodeName())));
      reader.moveUp();
    }

    return new BooleanExpression(op, args.toArray(new FieldExpression[args.size()]), alias);
  }
}
