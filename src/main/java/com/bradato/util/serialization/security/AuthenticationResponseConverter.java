/*
 * Converts AuthenticationResponse to and from XStream XML. marshal writes the inherited message
 * content and then hands the principal to XStream, which picks a converter by the principal's
 * type. unmarshal reads the message content and then scans the child nodes for a principal.
 */
package com.bradato.util.serialization.security;

import com.bradato.messages.security.AuthenticationResponse;
import com.bradato.model.security.BradatoPrincipal;
import com.bradato.util.serialization.AbstractPlatformMessageConverter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class AuthenticationResponseConverter extends
    AbstractPlatformMessageConverter {

  @Override
  public void marshal(Object source, HierarchicalStreamWriter writer,
      MarshallingContext context) {
    AuthenticationResponse resp = (AuthenticationResponse)source;
    marshalMessage(resp, writer, context, mapper);
    // No node is opened here, so when BradatoPrincipalConverter handles the principal, its own
    // principal node becomes the child that unmarshal looks for.
    context.convertAnother(resp.getPrincipal());
  }

  @Override
  public Object unmarshal(HierarchicalStreamReader reader,
      UnmarshallingContext context) {
    AuthenticationResponse resp = new AuthenticationResponse();
    unmarshalMessage(resp, reader, context, mapper);
    while (reader.hasMoreChildren()) {
      reader.moveDown();
      String node = reader.getNodeName();
      // This literal must match BradatoPrincipalConverter.PRINCIPAL. Other child nodes are
      // skipped, and if several match, the last one wins.
      if ("principal".equals(node)) {
        // The reader is positioned on the principal node, which
        // BradatoPrincipalConverter.unmarshalPrincipal accepts directly.
        resp.setPrincipal((BradatoPrincipal)context.convertAnother(resp, BradatoPrincipal.class));
      }
      // This returns the reader to the response node, so hasMoreChildren checks the next sibling.
      reader.moveUp();
    }

    return resp;
  }

  @SuppressWarnings({ "rawtypes" })
  @Override
  public boolean canConvert(Class type) {
    return AuthenticationResponse.class.equals(type);
  }
}
