/*
 * Writes any ContentPointer other than ByteArrayContentPointer types as storeName and uri
 * attributes with the id as the node's text, and reads those three values back. Building the
 * result is delegated to a ContentPointerDeserializer, which is this converter itself, producing a
 * RemoteContentPointer, until setContentPointerDeserializer installs another.
 */
package com.bradato.util.serialization;

import com.bradato.model.ByteArrayContentPointer;
import com.bradato.model.ContentPointer;
import com.bradato.model.RemoteContentPointer;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * Converts for marshaling and unmarshaling of {@link ContentPointer}s.
 *
 */
public class ContentPointerConverter extends AbstractConverter implements ContentPointerDeserializer
{
    private ContentPointerDeserializer contentPointerDeserializer = this;

    @SuppressWarnings("unchecked")
    @Override
    public boolean canConvert(Class type)
    {
        // ByteArrayContentPointer types are refused here so ByteArrayContentPointerConverter,
        // which also writes the bytes, handles them instead of this id-only form.
        if (ByteArrayContentPointer.class.isAssignableFrom(type))
        {
            return false;
        } else
        {
            return ContentPointer.class.isAssignableFrom(type);
        }
    }

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer,
                        MarshallingContext context)
    {
        ContentPointer cp = (ContentPointer) source;
        writer.addAttribute("storeName", cp.getStoreName());
        writer.addAttribute("uri", cp.getExternalUri());
        writer.setValue(cp.getId());
    }

    @Override
    public ContentPointer unmarshal(HierarchicalStreamReader reader,
                             UnmarshallingContext context)
    {
        String storeName = reader.getAttribute("storeName");
        String uri = reader.getAttribute("uri");
        String id = reader.getValue();
        // Every pointer read back comes from the deserializer, so a stored subtype returns as
        // whatever that factory builds.
        return contentPointerDeserializer.createContentPointer(id, uri, storeName);
    }
    
    @Override
    public ContentPointer createContentPointer(String id, String uri, String storeName)
    {
        return new RemoteContentPointer(id, uri, storeName);
    }

    public void setContentPointerDeserializer(ContentPointerDeserializer contentPointerDeserializer)
    {
        this.contentPointerDeserializer = contentPointerDeserializer;
    }
}
