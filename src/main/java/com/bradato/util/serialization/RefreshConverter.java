/*
 * Converts Refresh messages by handing all work to the shared message helpers of
 * AbstractPlatformMessageConverter. marshal writes only the common message content. unmarshal
 * builds a new Refresh and fills it from that same content, so nothing specific to Refresh appears
 * in the stream.
 */
package com.bradato.util.serialization;

import com.bradato.messages.Refresh;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class RefreshConverter extends AbstractPlatformMessageConverter {

  @Override
  public boolean canConvert(@SuppressWarnings("rawtypes") Class clazz) {
    return Refresh.class.equals(clazz);
  }

  @Override
  public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
    marshalMessage((Refresh) source, writer, context, mapper);
  }

  @Override
  public Refresh unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    Refresh ref = new Refresh();
    unmarshalMessage(ref, reader, context, mapper);
    return ref;
  }

}
