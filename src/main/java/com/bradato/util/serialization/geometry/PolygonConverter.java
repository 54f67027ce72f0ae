/*
 * Writes a polygon as an element holding one point child per vertex, each with hex-encoded x and y
 * attributes, and rebuilds it by appending points in document order. Vertex order therefore
 * survives a round trip, and a polygon with no points gives an element with no children, which
 * reads back as an empty Polygon.
 */
package com.bradato.util.serialization.geometry;

import com.bradato.model.geometry.Polygon;
import com.bradato.util.serialization.AbstractConverter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * A converter for Polygon objects.
 * <pre>
 * &lt;polygon&gt;
 * &lt;point x="0x1.bb2c9b028f66fp6" y="0x1.c38651a5022a1p5"/&gt;
 * &lt;point x="0x1.395f0aeb3eaf7p5" y="0x1.2b9906a72d6acp5"/&gt;
 * &lt;point x="0x1.1132070c01637p4" y="0x1.ab9e7523edf03p2"/&gt;
 * &lt;point x="0x1.443c52f89412ep4" y="0x1.212a1a2b7f0d6p3"/&gt;
 * &lt;point x="0x1.d662932218305p1" y="0x1.8e56223a2d397p1"/&gt;
 * &lt;point x="0x1.6714b6158d5efp5" y="0x1.7132127e1dap6"/&gt;
 * &lt;/polygon&gt;
 * </pre>
 */
public class PolygonConverter extends AbstractConverter {

  @SuppressWarnings("rawtypes")
  @Override
  public boolean canConvert(Class type) {
    return Polygon.class.equals(type);
  }

  @Override
  public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
    Polygon p = (Polygon) source;

    int numPoints = p.size();

    // For a polygon of size 3 the loop writes three point nodes for indices 0, 1 and 2, so
    // fastGetX and fastGetY are only called with indices below size().
    for (int i=0; i < numPoints; i++) {
      writer.startNode("point");
      writer.addAttribute("x", Double.toHexString(p.fastGetX(i)));
      writer.addAttribute("y", Double.toHexString(p.fastGetY(i)));
      writer.endNode();
    }
  }

  @Override
  public Polygon unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    Polygon p = new Polygon();

    while(reader.hasMoreChildren()) {
      // Every child is read as a point whatever its element name; moveDown must pair with the
      // moveUp below so the next hasMoreChildren call looks at siblings, not at the point's own
      // children.
      reader.moveDown();

      double x = Double.parseDouble(reader.getAttribute("x"));
      double y = Double.parseDouble(reader.getAttribute("y"));

      // Add the point
      p.addPoint(x,y);

      reader.moveUp();
    }

    return p;
  }

}
