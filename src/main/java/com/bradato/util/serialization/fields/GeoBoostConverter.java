/*
 * Converts a geographic boost. Latitude, longitude and an optional alias are written as
 * attributes, and at most one child holds the wrapped expression. Reading mirrors this and passes
 * everything to the GeoBoost constructor.
 */
package com.bradato.util.serialization.fields;

import com.bradato.model.request.fields.FieldExpression;
import com.bradato.model.request.fields.GeoBoost;
import com.bradato.util.serialization.AbstractConverter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * XStream converter for {@link GeoBoost}
 */
public class GeoBoostConverter extends AbstractConverter {
  
  /** {@inheritDoc} */
  @Override
  public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
    return GeoBoost.class.equals(type);
  }

  /** {@inheritDoc} */
  @Override
  public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
    GeoBoost function = (GeoBoost) source;

    // Double.toString output parses back through Double.parseDouble to the same double, so
    // coordinates survive a round trip exactly.
    writer.addAttribute("latitude", Double.toString(function.getLatitude()));
    writer.addAttribute("longitude", Double.toString(function.getLongitude()));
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

  /** {@inheritDoc} */
  @Override
  public GeoBoost unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    String alias = reader.getAttribute("alias");
    // Both coordinates are required: a missing attribute makes parseDouble throw
    // NullPointerException, and a malformed one throws NumberFormatException.
    double latitude = Double.parseDouble(reader.getAttribute("latitude"));
    double longitude = Double.parseDouble(reader.getAttribute("longitude"));
    
    FieldExpression arg = null;
    // Only the first child is read. Without a child the expression stays null, which matches what
    // marshal writes for a null expression.
    if (reader.hasMoreChildren()) {
      reader.moveDown();
      arg = (FieldExpression) context.convertAnother(null, getClass(mapper, reader.getNodeName()));
      reader.moveUp();
    }
    return new GeoBoost(arg, latitude, longitude, alias);
  }
}
