package com.bradato.util.serialization.query;

import com.bradato.model.query.ShapeQuery;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * XStream converter for ShapeQuery instances. The field is an attribute; the shape is one child
 * element named by its alias.
 * <pre>
 * &lt;shapeQuery field="location"&gt;
 *   &lt;circle centerX="0x1.0p3" centerY="0x1.4p2" radius="0x1.0p1"/&gt;
 * &lt;/shapeQuery&gt;
 * </pre>
 */
public class ShapeQueryConverter extends AbstractQueryConverter {
    public static final String ALIAS = "shapeQuery";

    public boolean canConvert(Class clazz) {
        return ShapeQuery.class.equals(clazz);
    }

    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        final ShapeQuery q = (ShapeQuery) source;

        if (q.getField() != null)
        {
            writer.addAttribute("field", q.getField());
        }

        marshalBoost(q, writer);
        marshalParameters(q, writer, context);

        // The shape comes after the parameters, as an element named by its alias (circle,
        // polygon, ...).
        marshalNode(q.getShape(), writer, context, mapper);
    }

    @Override
    public ShapeQuery unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        final ShapeQuery q = new ShapeQuery();
        q.setField(reader.getAttribute("field"));
        unmarshalBoost(q, reader);

        // Any child other than "parameter" is the shape; of several, the last one wins.
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            final String name = reader.getNodeName();

            if (name.equals("parameter")) {
                unmarshalParameter(q, reader, context);
            }
            else {
                q.setShape(context.convertAnother(q, getClass(reader, mapper)));
            }

            reader.moveUp();
        }
        return q;
    }
}
