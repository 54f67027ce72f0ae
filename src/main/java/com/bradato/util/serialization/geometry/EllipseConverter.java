/*
 * Writes an ellipse as one XML element whose five attributes hold its center, both radii and its
 * rotation angle, and reads the same five attributes back into a new Ellipse. Doubles are written
 * with Double.toHexString and parsed with Double.parseDouble, so each value survives the round
 * trip exactly.
 */
package com.bradato.util.serialization.geometry;

import com.bradato.model.geometry.Ellipse;
import com.bradato.util.serialization.AbstractConverter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * A converter for Ellipse objects.
 * <pre>
 * &lt;ellipse centerX="0x1.15dd91d90af3ap3" centerY="0x1.47d708c916546p2" radiusA="0x1.26b87a68e4f4cp1" radiusB="0x1.bd13bcac9cd35p0" rotation="0x1.14bef8582b3ffp-5"/&gt;
 * </pre>
 */
public class EllipseConverter extends AbstractConverter {

  @SuppressWarnings("rawtypes")
  @Override
  public boolean canConvert(Class type) {
    return Ellipse.class.equals(type);
  }

  @Override
  public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
    Ellipse e = (Ellipse) source;
    writer.addAttribute("centerX", Double.toHexString(e.getCenterX()));
    writer.addAttribute("centerY", Double.toHexString(e.getCenterY()));
    writer.addAttribute("radiusA", Double.toHexString(e.getRadiusA()));
    writer.addAttribute("radiusB", Double.toHexString(e.getRadiusB()));
    // The attribute is named rotation although the value comes from getRotationAngle; unmarshal
    // reads the same name, so the two must change together.
    writer.addAttribute("rotation", Double.toHexString(e.getRotationAngle()));
  }

  @Override
  public Ellipse unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    Ellipse e = new Ellipse();
    // Every attribute is mandatory: an absent one gives null from getAttribute, and
    // parseDouble(null) throws NullPointerException, so no value falls back to a default.
    e.setCenterX(Double.parseDouble(reader.getAttribute("centerX")));
    e.setCenterY(Double.parseDouble(reader.getAttribute("centerY")));
    e.setRadiusA(Double.parseDouble(reader.getAttribute("radiusA")));
    e.setRadiusB(Double.parseDouble(reader.getAttribute("radiusB")));
    e.setRotationAngle(Double.parseDouble(reader.getAttribute("rotation")));

    return e;
  }

}
