/*
 * Converts ShutdownImmediately messages the same way Shutdown messages are handled: the long delay
 * travels as a decimal attribute that is left out when it is zero. Unmarshal uses the no-arg
 * constructor when the attribute is missing and the delay constructor otherwise. Both branches
 * then call unmarshalMessage for the common fields.
 */
package com.bradato.util.serialization.admin;

import com.bradato.messages.admin.ShutdownImmediately;
import com.bradato.util.serialization.AbstractPlatformMessageConverter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * An XStream Converter for ShutdownImmediately messages.
 * 
 */
public class ShutdownImmediatelyConverter extends AbstractPlatformMessageConverter {
  @SuppressWarnings("rawtypes")
  @Override
  public boolean canConvert(Class clazz) {
    return ShutdownImmediately.class.equals(clazz);
  }

  @Override
  public void marshal(final Object source, final HierarchicalStreamWriter writer, final MarshallingContext context) {
    ShutdownImmediately shutdown = (ShutdownImmediately)source;
    long delay = shutdown.getDelay();
    // For example, a delay of 250 becomes delay="250" and parses back to 250; zero writes nothing.
    if (delay != 0L) {
      writer.addAttribute("delay", Long.toString(delay));
    }
    marshalMessage(shutdown, writer, context, mapper);
  }

  @Override
  public ShutdownImmediately unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context) {
    // without a delay attribute the no arg constructor is used.
    String delay = reader.getAttribute("delay");
    if (delay == null) {
      ShutdownImmediately shutdown = new ShutdownImmediately();
      unmarshalMessage(shutdown, reader, context, mapper);
      return shutdown;
    }
    // A value that is not a decimal long makes Long.parseLong throw NumberFormatException.
    ShutdownImmediately shutdown = new ShutdownImmediately(Long.parseLong(delay));
    unmarshalMessage(shutdown, reader, context, mapper);
    return shutdown;
  }


}
