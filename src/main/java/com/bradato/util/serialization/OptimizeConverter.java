/*
 * Writes an Optimize message as attributes followed by the common message data, leaving out
 * commit, mode and backgroundMode when they hold their usual values. Reading builds the message
 * from force, applies the same defaults and then lets unmarshalMessage fill in the shared data.
 */
package com.bradato.util.serialization;

import com.bradato.messages.Optimize;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class OptimizeConverter extends AbstractPlatformMessageConverter {
  @Override
  public boolean canConvert(@SuppressWarnings("rawtypes") Class clazz) {
    return Optimize.class.equals(clazz);
  }
  
  @Override
  public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
    final Optimize message = (Optimize) source;
    writer.addAttribute("force", Boolean.toString(message.isForce()));
    // commit is written only when false, and the read side falls back to true, so a true value
    // round-trips with no attribute.
    if ( !message.isCommit() ) {
      writer.addAttribute("commit", "false");
    }
    // mode is omitted at OPTIMIZE and backgroundMode at DEFAULT, and when either is absent the
    // read side leaves whatever value the Optimize constructor set.
    if ( message.getMode() != Optimize.OptimizeMode.OPTIMIZE) {
      writer.addAttribute("mode", message.getMode().toString());
    }
    if ( message.getBackgroundMode() != Optimize.BackgroundMode.DEFAULT) {
      writer.addAttribute("backgroundMode", message.getBackgroundMode().toString());
    }
    // Called after the attributes, since any child nodes it adds would close the start tag to
    // further attributes.
    marshalMessage(message, writer, context, mapper);
  }
  
  @Override
  public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    final Optimize message = new Optimize(getAttribute(reader, "force", false));
    message.setCommit(getAttribute(reader, "commit", true));   
    final String mode = reader.getAttribute("mode");
    if(mode != null) {
      // Upper-casing lets lower-case text match the constant names, and text that still names no
      // constant makes Enum.valueOf throw IllegalArgumentException.
      message.setMode(Optimize.OptimizeMode.valueOf(mode.toUpperCase()));
    }
    final String backgroundMode = reader.getAttribute("backgroundMode");
    if(backgroundMode != null) {
      message.setBackgroundMode(Optimize.BackgroundMode.valueOf(backgroundMode.toUpperCase()));
    }
    unmarshalMessage(message, reader, context, mapper);        
    return message;
  }
}
