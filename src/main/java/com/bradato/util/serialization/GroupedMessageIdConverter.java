/*
 * Serializes a GroupedMessageId as attributes on the current XML element by adding a groupId
 * attribute to the ones MessageIdConverter writes and reads. The static marshal and unmarshal
 * methods hold the logic so other converters can embed a grouped id, and marshalNode wraps it in
 * its own groupedMessageId element. Reading runs the other way: MessageIdConverter parses the
 * plain id first, and its parts and child count are copied into a new grouped id.
 */
package com.bradato.util.serialization;

import com.bradato.messages.GroupedMessageId;
import com.bradato.messages.MessageId;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;

public class GroupedMessageIdConverter extends AbstractConverter {
  public final static String GROUPED_MESSAGE_ID = "groupedMessageId";
  
  @Override
  public void marshal(Object obj, HierarchicalStreamWriter writer, MarshallingContext context) {
    marshal((GroupedMessageId) obj, writer, context, mapper);
  }
  
  @Override
  public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    return unmarshal(reader, context, mapper);
  }
  
  @Override
  public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
    // Exact class match, so subclasses of GroupedMessageId are not claimed by this converter.
    return  GroupedMessageId.class.equals(type);
  }
  
  public static void marshalNode(GroupedMessageId groupedMessageId, HierarchicalStreamWriter writer, MarshallingContext context,
      Mapper mapper) {
    writer.startNode(GROUPED_MESSAGE_ID);
    marshal(groupedMessageId, writer, context, mapper);
    writer.endNode();
  }
  
  public static void marshal(GroupedMessageId groupedMessageId, HierarchicalStreamWriter writer, MarshallingContext context,
      Mapper mapper) {
    // groupId comes first, then MessageIdConverter.marshal adds id and, for a positive child count
    // only, numChildren on the same element.
    addAttribute(writer, "groupId", groupedMessageId.getGroupId());
    MessageIdConverter.marshal(groupedMessageId, writer, context, mapper);
  }
  
  public static GroupedMessageId unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context,
      Mapper mapper) {
    MessageId mid = MessageIdConverter.unmarshal(reader, context, mapper);
    // The empty string is the fallback passed for a missing groupId.
    GroupedMessageId groupedMessageId = new GroupedMessageId(getAttribute(reader, "groupId", ""), mid.getParts());
    groupedMessageId.setNumberOfChildren(mid.getNumberOfChildren());
    return groupedMessageId; 
  }  
}
