/*
 * Stores a geometry Point as x and y attributes in the hexadecimal form of Double.toHexString,
 * which keeps every bit of the double, and parses them back with Double.parseDouble, which accepts
 * that form.
 */
package com.bradato.util.serialization;

import com.bradato.model.geometry.Point;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;

public class PointConverter extends AbstractConverter {
  public final static String POINT = "point";
  
  @Override
  public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
    return  Point.class.equals(type);
  }
  
  @Override
  public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
    marshal((Point) source, writer, context, mapper);
  }
  
  @Override
  public Point unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    return unmarshal(reader, context, mapper);
  }
  
  public static void marshal(Point point, HierarchicalStreamWriter writer, MarshallingContext context, Mapper mapper) {
    // For example, 1.5 is written as 0x1.8p0, so reading restores exactly the same double, which a
    // rounded decimal string might not.
    writer.addAttribute("x", Double.toHexString(point.getX()));
    writer.addAttribute("y", Double.toHexString(point.getY()));
  }
  
  public static Point unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context, Mapper mapper) {
    // Both attributes are required: a missing one passes null to Double.parseDouble, which throws
    // NullPointerException.
    return new Point(Double.parseDouble(reader.getAttribute("x")), Double.parseDouble(reader.getAttribute("y")));
  }
}
