/*
 * Writes a QueryPlacement with its short string fields as attributes and its markup as a markup
 * child element, then reads the same layout back into a new QueryPlacement.
 */
package com.bradato.util.serialization;

import com.bradato.model.request.QueryPlacement;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * Conversion for a QueryPlacement.
 *
 */
public class QueryPlacementConverter extends AbstractConverter {

  /**
   * The node name for a placement.
   */
  public static final String QUERY_PLACEMENT = "queryPlacement";

  @Override
  public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
    return QueryPlacement.class.equals(type);
  }

  @Override
  public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
    QueryPlacement placement = (QueryPlacement) source;
    // Each attribute is written only when its value is non-null, so on read a missing attribute
    // gives null from getAttribute, which is the same value.
    if (placement.getLabel() != null) {
      writer.addAttribute("label", placement.getLabel());
    }
    if (placement.getLinkUrl() != null) {
      writer.addAttribute("linkUrl", placement.getLinkUrl());
    }
    if (placement.getLinkText() != null) {
      writer.addAttribute("linkText", placement.getLinkText());
    }
    if (placement.getImageUrl() != null) {
      writer.addAttribute("imageUrl", placement.getImageUrl());
    }
    // Markup goes out as element text, not as an attribute, and it is left out entirely when it is
    // null.
    if (placement.getMarkup() != null) {
      writer.startNode("markup");
      writer.setValue(placement.getMarkup());
      writer.endNode();
    }
  }

  @Override
  public QueryPlacement unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    QueryPlacement placement = new QueryPlacement();
    // All four attributes are read before moveDown, while the reader is still on the placement's
    // own node.
    placement.setLabel(reader.getAttribute("label"));
    placement.setLinkUrl(reader.getAttribute("linkUrl"));
    placement.setLinkText(reader.getAttribute("linkText"));
    placement.setImageUrl(reader.getAttribute("imageUrl"));
    // Only the markup child is used, and any other child element is stepped over.
    while (reader.hasMoreChildren()) {
      reader.moveDown();
      if ("markup".equals(reader.getNodeName())) {
        placement.setMarkup(reader.getValue());
      }
      reader.moveUp();
    }
    return placement;
  }

}
