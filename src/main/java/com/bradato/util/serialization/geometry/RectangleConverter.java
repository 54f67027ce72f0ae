/*
 * Writes a rectangle as one element carrying its minimum and maximum coordinates as hex-encoded
 * double attributes, and reads those four attributes back into a new Rectangle so the values
 * round-trip exactly.
 */
package com.bradato.util.serialization.geometry;

import com.bradato.model.geometry.Rectangle;
import com.bradato.util.serialization.AbstractConverter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * A converter for Rectangle objects.
 * <pre>
 * &lt;rectangle minX="0x1.5840c165bce2fp5" minY="0x1.8344844df64ccp5" maxX="0x1.9f6fe5eee2a3dp6" maxY="0x1.6347827573497p6"/&gt;
 * </pre>
 */
public class RectangleConverter extends AbstractConverter {

  @SuppressWarnings("rawtypes")
  @Override
  public boolean canConvert(Class type) {
    return Rectangle.class.equals(type);
  }

  @Override
  public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
    Rectangle r = (Rectangle) source;

    // The attribute names here must match those read in unmarshal; they are shorter than the
    // getter names, so getMinimumX is written as minX.
    writer.addAttribute("minX", Double.toHexString(r.getMinimumX()));
    writer.addAttribute("minY", Double.toHexString(r.getMinimumY()));
    writer.addAttribute("maxX", Double.toHexString(r.getMaximumX()));
    writer.addAttribute("maxY", Double.toHexString(r.getMaximumY()));
  }

  @Override
  public Rectangle unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    Rectangle r = new Rectangle();

    // Each attribute is mandatory: getAttribute returns null when it is absent and parseDouble
    // then throws NullPointerException, so a partly specified rectangle fails rather than taking
    // defaults.
    r.setMinimumX(Double.parseDouble(reader.getAttribute("minX")));
    r.setMinimumY(Double.parseDouble(reader.getAttribute("minY")));
    r.setMaximumX(Double.parseDouble(reader.getAttribute("maxX")));
    r.setMaximumY(Double.parseDouble(reader.getAttribute("maxY")));

    return r;
  }

}
