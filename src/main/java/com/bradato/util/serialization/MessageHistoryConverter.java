/*
 * Writes a MessageHistory as five flat attributes (component, baseport, host, instance and time)
 * on the current element and reads them back into a fresh instance, with no child nodes either
 * way.
 */
package com.bradato.util.serialization;

import com.bradato.messages.MessageHistory;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class MessageHistoryConverter extends AbstractConverter {
  @Override
  public void marshal(Object obj, HierarchicalStreamWriter writer, MarshallingContext context) {
    MessageHistory hist = (MessageHistory) obj;
    addAttribute(writer, "component", hist.getComponentName());
    addAttribute(writer, "baseport", hist.getBaseport());
    addAttribute(writer, "host", hist.getHost());
    addAttribute(writer, "instance", hist.getInstanceNumber());
    addAttribute(writer, "time", hist.getProcessingTime());
  }
  
  @Override
  public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    // The constructor values are replaced by the setters below, which pass "" for text and -1 for
    // numbers as fallbacks for absent attributes.
    MessageHistory hist = new MessageHistory(null, -1);
    hist.setComponentName(getAttribute(reader, "component", ""));
    hist.setBaseport(getAttribute(reader, "baseport", -1));
    hist.setHost(getAttribute(reader, "host", ""));
    hist.setInstanceNumber(getAttribute(reader, "instance", -1));
    hist.setProcessingTime(getAttribute(reader, "time", -1L));
    return hist;
  }

  @Override
  public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
    // Identity comparison, so only MessageHistory itself matches and a subclass does not.
    return type == MessageHistory.class;
  }
}
