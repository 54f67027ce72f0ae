/*
 * Writes and reads a CallbackRequest using only the shared message handling of
 * AbstractPlatformMessageConverter, with no attributes or children of its own.
 */
package com.bradato.util.serialization;

import com.bradato.messages.CallbackRequest;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * Serializes {@link CallbackRequest} messages.
 */
public class CallbackRequestConverter extends AbstractPlatformMessageConverter
{
    @Override
    @SuppressWarnings("unchecked")
    public boolean canConvert(final Class clazz)
    {
        return CallbackRequest.class.equals(clazz);
    }

    @Override
    public void marshal(final Object source, final HierarchicalStreamWriter writer, final MarshallingContext context)
    {
        marshalMessage((CallbackRequest)source, writer, context, this.mapper);
        
    }

    @Override
    public CallbackRequest unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context)
    {
        // A fresh request is created and then filled by unmarshalMessage, so all its state comes
        // from the common message content.
        final CallbackRequest request = new CallbackRequest();
        unmarshalMessage(request, reader, context, this.mapper);
        return request;
    }
}
