/*
 * Converts Ping messages to and from an XStream node whose fromHost attribute carries the sender's
 * source URI, while the shared platform helpers handle the remaining message fields. Marshal
 * writes the attribute before calling marshalMessage. Unmarshal reads it first because Ping takes
 * it as its constructor argument.
 */
package com.bradato.util.serialization.admin;

import com.bradato.messages.admin.Ping;
import com.bradato.util.serialization.AbstractPlatformMessageConverter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * An XStream Converter for Ping objects. A Ping contains the source URI of the host that sent
 * the ping.
 */
public class PingConverter extends AbstractPlatformMessageConverter {
  @SuppressWarnings("rawtypes")
  @Override
  public boolean canConvert(Class clazz) {
    return Ping.class.equals(clazz);
  }

  @Override
  public void marshal(final Object source, final HierarchicalStreamWriter writer, final MarshallingContext context) {
    Ping ping = (Ping) source;
    // A null URI is left out, and reader.getAttribute then returns null on the way back, so a null
    // source URI survives a round trip.
    if (ping.getSourceUri() != null) {
      writer.addAttribute("fromHost", ping.getSourceUri());
    }
    marshalMessage(ping, writer, context, mapper);
  }

  @Override
  public Object unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context) {
    String fromHost = reader.getAttribute("fromHost");  
    Ping ping = new Ping(fromHost);
    unmarshalMessage(ping, reader, context, mapper);
    return ping;
  }
}
