/*
 * Writes a Commit as a force attribute and a zones attribute ahead of the common message content,
 * and reads them back in the same order into a new Commit.
 */
package com.bradato.util.serialization;

import com.bradato.messages.Commit;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * Serializes {@link Commit} messages.
 */
public class CommitConverter extends AbstractPlatformMessageConverter
{
    
    @SuppressWarnings("unchecked")
    @Override
    public boolean canConvert(final Class clazz)
    {
        return Commit.class.equals(clazz);
    }

    @Override
    public void marshal(final Object source, final HierarchicalStreamWriter writer, final MarshallingContext context)
    {
        final Commit message = (Commit)source;
        // Both attributes go on the message node before marshalMessage writes any child content.
        writer.addAttribute("force", Boolean.toString(message.isForce()));
        addAttribute(writer, "zones", message.getZones());
        marshalMessage(message, writer, context, this.mapper);
    }

    @Override
    public Object unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context)
    {
        final Commit message = new Commit(getAttribute(reader, "force", false));
        // Zones are read with null as the default, and the force flag above with false.
        message.setZones(getAttribute(reader, "zones", (String[]) null));
        unmarshalMessage(message, reader, context, this.mapper);
        return message;
    }
}
