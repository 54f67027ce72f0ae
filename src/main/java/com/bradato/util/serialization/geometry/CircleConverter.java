/*
 * Serializes a circle to one XML element whose attributes hold its center and radius, and rebuilds
 * a new Circle from them. Values go out through Double.toHexString and come back through
 * Double.parseDouble, which accepts that hex form, so each double round-trips exactly.
 */
package com.bradato.util.serialization.geometry;

import com.bradato.model.geometry.Circle;
import com.bradato.util.serialization.AbstractConverter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * A converter for Circle objects.
 * <pre>
 * &lt;circle centerX="0x1.192407e9155f7p3" centerY="0x1.45dfcdef21c8ap2" radius="0x1.bb804c6491551p1"/&gt;
 * </pre>
 */
public class CircleConverter extends AbstractConverter {

  @SuppressWarnings("rawtypes")
  @Override
  public boolean canConvert(Class type) {
    // Exact class match, so subclasses of Circle are not claimed by this converter.
    return Circle.class.equals(type);
  }

  @Override
  public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
    Circle c = (Circle) source;
    writer.addAttribute("centerX", Double.toHexString(c.getCenterX()));
    writer.addAttribute("centerY", Double.toHexString(c.getCenterY()));
    writer.addAttribute("radius", Double.toHexString(c.getRadius()));
  }

  @Override
  public Circle unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    Circle c = new Circle();
    // Each attribute is required: getAttribute returns null when it is absent, and parseDouble
    // then throws NullPointerException.
    c.setCenterX(Double.parseDouble(reader.getAttribute("centerX")));
    c.setCenterY(Double.parseDouble(reader.getAttribute("centerY")));
    c.setRadius(Double.parseDouble(reader.getAttribute("radius")));
    return c;
  }


}
