/*
 * Converts a DocumentReceiverResponse by writing its received-document count as an attribute and
 * handing all other message content to the base class's marshalMessage and unmarshalMessage.
 */
package com.bradato.util.serialization;

import com.bradato.messages.DocumentReceiverResponse;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class DocumentReceiverResponseConverter extends AbstractPlatformMessageConverter {

  @Override
  public boolean canConvert(@SuppressWarnings("rawtypes") Class clazz) {
    return DocumentReceiverResponse.class.equals(clazz);
  }

  @Override
  public void marshal(Object value, HierarchicalStreamWriter writer, MarshallingContext context) {
    DocumentReceiverResponse response = (DocumentReceiverResponse)value;
    // The attribute is added before marshalMessage, because a writer accepts attributes only
    // before any child node starts.
    writer.addAttribute("documentsReceived", Integer.toString(response.getDocumentsReceived()));
    marshalMessage(response, writer, context, mapper);
  }

  @Override
  public DocumentReceiverResponse unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    DocumentReceiverResponse response = new DocumentReceiverResponse(null);
    // The count is read before unmarshalMessage moves into the children; when the attribute is
    // absent, the count is 0.
    response.setDocumentsReceived(getAttribute(reader, "documentsReceived", 0));
    unmarshalMessage(response, reader, context, mapper);
    return response;
  }

}
