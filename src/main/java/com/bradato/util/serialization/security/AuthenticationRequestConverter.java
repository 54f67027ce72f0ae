/*
 * Converts AuthenticationRequest to and from XStream XML, with username and password as attributes
 * of the message node. The password is encrypted with EncryptionUtils on write and decrypted on
 * read. The inherited marshalMessage and unmarshalMessage handle the rest of the message.
 */
package com.bradato.util.serialization.security;

import com.bradato.messages.security.AuthenticationRequest;
import com.bradato.util.EncryptionUtils;
import com.bradato.util.serialization.AbstractPlatformMessageConverter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class AuthenticationRequestConverter extends
    AbstractPlatformMessageConverter {

  @Override
  public void marshal(Object source, HierarchicalStreamWriter writer,
      MarshallingContext context) {
    AuthenticationRequest req = (AuthenticationRequest)source;
    addAttribute(writer, "username", req.getUername());
    // The attributes are set before marshalMessage runs, because an XStream writer accepts
    // attributes only before a node's children are started.
    addAttribute(writer, "password", EncryptionUtils.encrypt(req.getPassword()));
    marshalMessage(req, writer, context, mapper);
  }

  @Override
  public Object unmarshal(HierarchicalStreamReader reader,
      UnmarshallingContext context) {
    AuthenticationRequest req = new AuthenticationRequest();
    // A missing attribute falls back to the value a new request already holds, and the password
    // default still passes through decrypt.
    req.setUername(getAttribute(reader, "username", req.getUername()));
    req.setPassword(EncryptionUtils.decrypt(getAttribute(reader, "password", req.getPassword())));
    unmarshalMessage(req, reader, context, mapper);
    return req;
  }

  @SuppressWarnings({ "rawtypes" })
  @Override
  public boolean canConvert(Class type) {
    return AuthenticationRequest.class.equals(type);
  }

}
