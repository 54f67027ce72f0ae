/*
 * Writes a Backup message as a commit attribute followed by the common message content, and
 * rebuilds it by reading that attribute first and then the shared content through the platform
 * message base class.
 */
package com.bradato.util.serialization;

import com.bradato.messages.Backup;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * Serializes {@link Backup} messages.
 */
public class BackupConverter extends AbstractPlatformMessageConverter
{
    @Override
    @SuppressWarnings("unchecked")
    public boolean canConvert(final Class clazz)
    {
        return Backup.class.equals(clazz);
    }

    @Override
    public void marshal(final Object source, final HierarchicalStreamWriter writer, final MarshallingContext context)
    {
        final Backup message = (Backup)source;
        // The attribute is written before marshalMessage so it lands on this message's own node
        // before any child content is started.
        writer.addAttribute("commit", Boolean.toString(message.isCommit()));
        marshalMessage(message, writer, context, this.mapper);
    }

    @Override
    public Object unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context)
    {
        // Read before unmarshalMessage, while the reader still sits on the message node; false is
        // passed as the default for the flag.
        final Backup message = new Backup(getAttribute(reader, "commit", false));
        unmarshalMessage(message, reader, context, this.mapper);
        return message;
    }
}
