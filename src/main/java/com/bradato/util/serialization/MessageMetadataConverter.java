/*
 * Stores MessageMetadata as a sequence of property elements. Each carries a name attribute and a
 * type attribute holding the mapper alias of the value's class, and XStream converts the value
 * itself as the element's content. Null values are written with type "null" and no content, so
 * they read back as null. marshalNode always emits the metadata wrapper and leaves it empty when
 * the map is null or has no entries.
 */
package com.bradato.util.serialization;

import com.bradato.messages.MessageMetadata;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;

import java.util.Map;

public class MessageMetadataConverter extends AbstractConverter {
  public final static String MESSAGE_METADATA = "metadata";

  @Override
  public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
    return MessageMetadata.class.equals(type);
  }
  
  @Override
  public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
    marshal((MessageMetadata) source, writer, context, mapper);
  }

  @Override
  public MessageMetadata unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    MessageMetadata metas = new MessageMetadata();
    unmarshal(metas, reader, context, mapper);
    return metas;
  }  

  public static void marshalNode(MessageMetadata metas, HierarchicalStreamWriter writer, MarshallingContext context, Mapper mapper) { 
    writer.startNode(MESSAGE_METADATA);
    // The wrapper is written even for null or empty metadata, so a reader always finds a metadata
    // element, which then yields no properties.
    if (metas != null && metas.size() > 0) {
      marshal(metas, writer, context, mapper);
    }
    writer.endNode();    
  }
  
  public static void marshal(MessageMetadata metas, HierarchicalStreamWriter writer, MarshallingContext context, Mapper mapper) {
    for (Map.Entry<String, Object> entry : metas.entrySet()) {
      Object value = entry.getValue();
      writer.startNode("property");
      addAttribute(writer, "name", entry.getKey());
      if (value == null) {
        addAttribute(writer, "type", "null");
      } else {
        // mapper.realClass resolves this alias on read, and it must be added before convertAnother
        // writes the content under this element.
        writer.addAttribute("type", mapper.serializedClass(value.getClass()));
        context.convertAnother(value);
      }
      writer.endNode();
    } 
  }
  
  public static void unmarshal(MessageMetadata metas, HierarchicalStreamReader reader, UnmarshallingContext context, Mapper mapper) {        
    while(reader.hasMoreChildren()) {
      reader.moveDown();
      // A property without a name attribute is stored under the empty string.
      String name = getAttribute(reader, "name", "");
      String type = reader.getAttribute("type");
      Object value = null;
      // a missing type means a plain string value, "null" marks a null value
      if (!"null".equals(type)) {
        Class<?> typeClass = type == null ? String.class : mapper.realClass(type);
        // The content is converted as the class named by the type attribute, with metas passed as
        // the parent object.
        value = context.convertAnother(metas, typeClass);
      }
      metas.setProperty(name, value);
      reader.moveUp();
    }    
  }
}
