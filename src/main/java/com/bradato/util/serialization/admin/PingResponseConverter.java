/*
 * Converts PingResponse messages, storing the pinging host's URI as the source attribute and the
 * responding host's URI as fromHost, both on the message element itself. Unmarshal reads both
 * before building the object because PingResponse takes them as constructor arguments. It then
 * sets the application name and lets unmarshalMessage fill the common fields.
 */
package com.bradato.util.serialization.admin;

import com.bradato.messages.admin.PingResponse;
import com.bradato.util.serialization.AbstractPlatformMessageConverter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * An XStream Converter for PingResponse objects. A PingResponse contains the name of the host that responded to
 * the ping as well as the name of the host that sent the ping.
 */
public class PingResponseConverter extends AbstractPlatformMessageConverter {
  @SuppressWarnings("rawtypes")
  @Override
  public boolean canConvert(Class clazz) {
    return PingResponse.class.equals(clazz);
  }

  @Override
  public void marshal(final Object source, final HierarchicalStreamWriter writer, final MarshallingContext context) {
    PingResponse ping = (PingResponse) source;
    // Each URI is written only when non-null; a missing attribute reads back as null, so absent
    // values stay null after a round trip.
    if (ping.getPingSrcUri() != null) {
      writer.addAttribute("source", ping.getPingSrcUri());
    }
    if (ping.getPingResponseUri() != null) {
      writer.addAttribute("fromHost", ping.getPingResponseUri());
    }
    
    addAttribute(writer, "application", ping.getApplicationName());
    
    marshalMessage(ping, writer, context, mapper);
  }

  @Override
  public PingResponse unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context) {
    String source = reader.getAttribute("source");
    String fromHost = reader.getAttribute("fromHost");
    PingResponse ping = new PingResponse(source, fromHost);
    // An absent application attribute sets the name to null.
    ping.setApplicationName(reader.getAttribute("application"));
    unmarshalMessage(ping, reader, context, mapper);
    return ping;
  }
}
