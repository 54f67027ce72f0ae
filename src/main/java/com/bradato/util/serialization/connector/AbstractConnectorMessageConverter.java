package com.bradato.util.serialization.connector;

import com.bradato.messages.connector.ConnectorMessage;
import com.bradato.util.serialization.AbstractPlatformMessageConverter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;

/**
 * A Base class for connector message converters that support the common
 * attributes.
 * 
 */
public abstract class AbstractConnectorMessageConverter extends AbstractPlatformMessageConverter {

  /**
   * Marshals the common components specific to this type.
   * @param source the object to marshal.
   * @param writer the Hierarchical stream
   * @param context the context
   * @param mapper the mapper
   */
  public static void marshalMessage(final ConnectorMessage source, final HierarchicalStreamWriter writer, final MarshallingContext context, final Mapper mapper) {
    // The connector name is an attribute, so it must be added before any child node the base
    // message data may write.
    addAttribute(writer, "name", source.getName());
    // The class qualifier is required. An unqualified call would resolve to this more specific
    // ConnectorMessage overload and recurse without end.
    AbstractPlatformMessageConverter.marshalMessage(source, writer, context, mapper);
  }

  /**
   * This will unmarshall the well known elements of ConnectorMessage.
   * @param msg the Message to unmarshal
   * @param reader the HierarchicalStreamReader
   * @param context the unmarshalling context
   * @param mapper the full mapper (will either be the local mapper if this is the root or the custom one if this is an embedded xsi:type)
   */
  public static void unmarshalMessage(final ConnectorMessage msg, final HierarchicalStreamReader reader, final UnmarshallingContext context, final Mapper mapper) {
    // An absent name attribute yields null. The qualified call below avoids recursing into this
    // overload.
    msg.setName(getAttribute(reader, "name", (String)null));
    AbstractPlatformMessageConverter.unmarshalMessage(msg, reader, context, mapper);
  }
  
}
