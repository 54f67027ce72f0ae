/*
 * Converts Shutdown messages, whose only field of their own is a long delay carried as a decimal
 * attribute. Marshal omits the attribute when the delay is zero. Unmarshal picks a constructor by
 * whether the attribute is present, and the shared helpers then fill the common fields.
 */
package com.bradato.util.serialization.admin;

import com.bradato.messages.admin.Shutdown;
import com.bradato.util.serialization.AbstractPlatformMessageConverter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * An XStream Converter for Shutdown messages.
 * 
 */
public class ShutdownConverter extends AbstractPlatformMessageConverter {
  @SuppressWarnings("rawtypes")
  @Override
  public boolean canConvert(Class clazz) {
    return Shutdown.class.equals(clazz);
  }

  @Override
  public void marshal(final Object source, final HierarchicalStreamWriter writer, final MarshallingContext context) {
    Shutdown shutdown = (Shutdown)source;
    long delay = shutdown.getDelay();
    // A delay of 5000 is written as delay="5000", which unmarshal parses back to 5000; a zero
    // delay writes no attribute at all.
    if (delay != 0L) {
      writer.addAttribute("delay", Long.toString(delay));
    }
    marshalMessage(shutdown, writer, context, mapper);
  }

  @Override
  public Shutdown unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context) {
    // without a delay attribute the no arg constructor is used.
    String delay = reader.getAttribute("delay");
    if (delay == null) {
      Shutdown shutdown = new Shutdown();
      unmarshalMessage(shutdown, reader, context, mapper);
      return shutdown;
    }
    // A value that is not a decimal long makes Long.parseLong throw NumberFormatException.
    Shutdown shutdown = new Shutdown(Long.parseLong(delay));
    unmarshalMessage(shutdown, reader, context, mapper);
    return shutdown;
  }


}
