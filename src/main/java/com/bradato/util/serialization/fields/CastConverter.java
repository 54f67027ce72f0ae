/*
 * Converts a cast expression: the target type, date resolution, scale and alias go in attributes,
 * and the cast argument goes in one child element. Resolution and scale are written only when they
 * differ from MILLISECONDS and zero, so on read their absence must yield those same values.
 */
package com.bradato.util.serialization.fields;

import com.bradato.model.TimeResolution;
import com.bradato.model.request.fields.Cast;
import com.bradato.model.request.fields.FieldExpression;
import com.bradato.model.schema.SchemaField;
import com.bradato.util.serialization.AbstractConverter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class CastConverter extends AbstractConverter {
  @Override
  public boolean canConvert(Class type) {
    return Cast.class.equals(type);
  }

  @Override
  public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
    Cast cast = (Cast) source;

    TimeResolution resolution = cast.getDateResolution();
    int scale = cast.getScale();

    addAttribute(writer, "type", cast.getType());
    // Example: a cast with MILLISECONDS resolution, scale 0 and no alias writes only the type
    // attribute.
    if (resolution != TimeResolution.MILLISECONDS) {
      addAttribute(writer, "dateResolution", resolution);
    }

    if (scale != 0) {
      addAttribute(writer, "scale", scale);
    }

    if (cast.containsAlias()) {
      writer.addAttribute("alias", cast.getAlias());
    }

    FieldExpression argument = cast.getExpression();
    if (argument != null) {
      writer.startNode(getAlias(argument, mapper));
      context.convertAnother(argument);
      writer.endNode();
    }
  }
  
  @Override
  public Cast unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    SchemaField.Type type = SchemaField.Type.fromExternal(reader.getAttribute("type"));
    // The resolution attribute may be absent; parseTimeResolution is given whatever the reader
    // returns, including null.
    TimeResolution resolution = TimeResolution.MILLISECONDS.parseTimeResolution(reader.getAttribute("dateResolution"));
    String scale = reader.getAttribute("scale");
    String alias = reader.getAttribute("alias");

    FieldExpression arg = null;
    if( reader.hasMoreChildren() ) {
      reader.moveDown();
      arg = (FieldExpression) context.convertAnother( null, getClass(mapper, reader.getNodeName()));
      reader.moveUp();
    }

    Cast cast = new Cast(arg, type, resolution, alias);
    // Scale is set only when the attribute was written, which leaves the Cast's own default
    // otherwise; parseInt throws NumberFormatException on a non-numeric value.
    if (scale != null) {
      cast.setScale(Integer.parseInt(scale));
    }
    return cast;
  }
}
