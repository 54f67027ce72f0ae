/*
 * Converts an ExceptionResponse as its base message content followed by an optional cause element.
 * That element is named by the mapper alias of the cause's class, which unmarshal uses to rebuild
 * the exception.
 */
package com.bradato.util.serialization;

import com.bradato.messages.ExceptionResponse;
import com.bradato.model.BradatoException;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class ExceptionResponseConverter extends AbstractPlatformMessageConverter {

  public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
    return ExceptionResponse.class.equals(type);
  }

  @Override
  public void marshal(Object value, HierarchicalStreamWriter writer, MarshallingContext context) {
    ExceptionResponse response = (ExceptionResponse)value;
    marshalMessage(response, writer, context, mapper);
    BradatoException e = response.getCause();
    if (e != null) {
      // The element name carries the cause's type alias, so no separate class attribute is needed.
      writer.startNode(AbstractPlatformMessageConverter.getAlias(e, mapper));
      context.convertAnother(e);
      writer.endNode();
    }
  }

  @Override
  public ExceptionResponse unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    ExceptionResponse response = new ExceptionResponse(null);
    unmarshalMessage(response, reader, context, mapper);
    // Any child still left after unmarshalMessage is read as the cause; only the first such child
    // is used.
    if (reader.hasMoreChildren()) {
      reader.moveDown();
      response.setCause((Throwable) context.convertAnother(response, getClass(reader, mapper)));
      reader.moveUp();
    }
    return response;
  }

}
