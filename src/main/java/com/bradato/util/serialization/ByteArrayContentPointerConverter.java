/*
 * Writes a ByteArrayContentPointer, or any subclass, as an id node followed by a bytes node
 * holding the content, and reads those two nodes back in the same order into a new
 * ByteArrayContentPointer.
 */
package com.bradato.util.serialization;

import com.bradato.model.ByteArrayContentPointer;
import com.bradato.model.ContentPointer;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * A converter that writes all content associated with the ContentPointer along with the other attributes.
 *
 */
public class ByteArrayContentPointerConverter extends AbstractConverter
{

    /* (non-Javadoc)
     * @see com.thoughtworks.xstream.converters.ConverterMatcher#canConvert(java.lang.Class)
     */
    @SuppressWarnings("unchecked")
    @Override
    public boolean canConvert(final Class type)
    {
        return ByteArrayContentPointer.class.isAssignableFrom(type);
    }

    /* (non-Javadoc)
     * @see com.thoughtworks.xstream.converters.Converter#marshal(java.lang.Object, com.thoughtworks.xstream.io.HierarchicalStreamWriter, com.thoughtworks.xstream.converters.MarshallingContext)
     */
    @Override
    public void marshal(final Object source, final HierarchicalStreamWriter writer, final MarshallingContext context)
    {
        ByteArrayContentPointer cp = (ByteArrayContentPointer)source;
        writer.startNode("id");
        writer.setValue(cp.getId());
        writer.endNode();
        writeSubObject(writer, context, "bytes", cp.getBytes());
    }

    /* (non-Javadoc)
     * @see com.thoughtworks.xstream.converters.Converter#unmarshal(com.thoughtworks.xstream.io.HierarchicalStreamReader, com.thoughtworks.xstream.converters.UnmarshallingContext)
     */
    @Override
    public ContentPointer unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
    {
        // The reader relies on the node order marshal uses: the first child is taken as the id
        // without checking its name, the second as the bytes.
        reader.moveDown();//<id
        String id = reader.getValue();
        reader.moveUp();//</id
        // The empty array only supplies byte[] as the class for readSubObject; if reading the
        // bytes throws anything, the pointer is built with null bytes instead of failing.
        byte[] bytes = new byte[0];
        try {
            reader.moveDown();//<bytes
            bytes = readSubObject(reader, context, this, bytes.getClass());
            reader.moveUp();//</bytes
        } catch (Exception e) {
            bytes = null;
        }
        // Subclass instances come back as plain ByteArrayContentPointer, since canConvert accepts
        // subclasses but only the base type is constructed here.
        return new ByteArrayContentPointer(id, bytes);
    }

}
