/*
 * Converts PlatformMessage headers to and from XStream hierarchical streams, and reads and writes
 * lists of facet buckets. marshalMessage writes the clientId and redelivered attributes, then the
 * optional messageId, groupedMessageId and history children, then the workflow queue and metadata
 * through their own converters. unmarshalMessage reads the same attributes, then walks the child
 * nodes in any order until it meets metadata. The bucket helpers are instance methods because they
 * pass the converter's mapper field to FacetBucketConverter.
 */
package com.bradato.util.serialization;

import com.bradato.messages.GroupedMessage;
import com.bradato.messages.GroupedMessageId;
import com.bradato.messages.MessageHistory;
import com.bradato.messages.MessageId;
import com.bradato.messages.PlatformMessage;
import com.bradato.model.error.KernelError;
import com.bradato.model.request.FacetBucket;
import com.bradato.util.BradatoLogger;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Base converter for PlatformMessage types, handling the common message header
 * and facet bucket lists.
 */

public abstract class AbstractPlatformMessageConverter extends AbstractConverter {
  protected static final BradatoLogger log = BradatoLogger.getLogger(AbstractPlatformMessageConverter.class);
  
  /**
   * Marshalls a PlatformMessage
   */
  public static void marshalMessage(PlatformMessage msg, HierarchicalStreamWriter writer, MarshallingContext context, Mapper mapper) {
    MessageId messageId = msg.getMessageId();
    List<MessageHistory> history = msg.getMessageHistory();
    
    // Attributes go first because an XStream writer only accepts attributes on the current node
    // before any child node is started.
    addAttribute(writer, "clientId", msg.getClientId());
    addAttribute(writer, "redelivered", msg.isRedelivered());

    if (messageId != null) {
      MessageIdConverter.marshalNode(msg.getMessageId(), writer, context, mapper);
    }
    
    if (msg instanceof GroupedMessage  && ((GroupedMessage)msg).getGroupedMessageId() != null) {
      GroupedMessageIdConverter.marshalNode(((GroupedMessage)msg).getGroupedMessageId(), writer, context, mapper);
    }
    
    // An empty or null history writes no history node at all, so reading the message back adds no
    // history entries.
    if (history != null && history.size() > 0) {
      writer.startNode("history");
      for (MessageHistory hist : history) {
        marshalNode(hist, writer, context, mapper);
      }
      writer.endNode();
    }
    // Metadata is written last on purpose, since unmarshalMessage stops reading at the metadata
    // node.
    WorkflowQueueConverter.marshalNode(msg.getWorkflowQueue(), writer, context, mapper);
    MessageMetadataConverter.marshalNode(msg.getMetadata(), writer, context, mapper);
  }

  /**
   * Unmarshall the message into the supplied PlatformMessage object.
   */
  public static void unmarshalMessage(PlatformMessage msg, HierarchicalStreamReader reader, UnmarshallingContext context, Mapper mapper) {
    // Attributes are read before any moveDown, while the reader is still on the message node that
    // carries them.
    msg.setClientId(getAttribute(reader, "clientId", msg.getClientId()));
    msg.setRedelivered(getAttribute(reader, "redelivered", msg.isRedelivered()));

    while (reader.hasMoreChildren()) {
      reader.moveDown();
      String nodeName = reader.getNodeName();
      if ("history".equals(nodeName)) {
        // Each child of the history node becomes one MessageHistory, appended in stream order.
        while (reader.hasMoreChildren()) {
          reader.moveDown();
          msg.addMessageHistory(unmarshalNode(reader, context, mapper, MessageHistory.class));
          reader.moveUp();
        }
      }
      else if ("messageId".equals(nodeName)) {
        msg.setMessageId(MessageIdConverter.unmarshal(reader, context, mapper));
      }
      else if ("groupedMessageId".equals(nodeName)) {
        GroupedMessageId groupedMessageId = GroupedMessageIdConverter.unmarshal(reader, context, mapper);
        if (msg instanceof GroupedMessage) {
          ((GroupedMessage)msg).setGroupedMessageId(groupedMessageId);
        } else {
          // A grouped id on a message that cannot hold it fails the whole read rather than being
          // silently dropped.
          throw new IllegalStateException("GroupedMessageId " + groupedMessageId.toString() + " found on non-groupable message type " + msg.getClass().getSimpleName());
        }
      }
      else if ("workflows".equals(nodeName)) {
        msg.setWorkflowQueue(WorkflowQueueConverter.unmarshal(reader, context, mapper));
      }
      else if ("metadata".equals(nodeName)) {
        // Metadata is filled into the message's existing metadata object, not replaced.
        MessageMetadataConverter.unmarshal(msg.getMetadata(), reader, context, mapper);
        reader.moveUp();
        // The break skips the moveUp at the end of the loop, which was already done above, and
        // ends the header read at metadata.
        break;
      }
      else {
        // Unknown elements are only logged, and the moveUp below skips past them along with their
        // content.
        log.warn(KernelError.DESERIALIZATION_ERROR, "Unknown message header element name %s", nodeName);
      }
      reader.moveUp();
    }
  }

  /**
   * Marshal the given FacetBucket list to the stream.
   * 
   * @param buckets The buckets to marshal
   * @param writer The stream writer
   * @param context The marshaling context
   * @param fields Passed through to the bucket converter
   */
  protected void marshalBuckets(List<FacetBucket> buckets, HierarchicalStreamWriter writer, MarshallingContext context, boolean fields) {
    // The list must not be null, and each bucket is written in list order with the same fields
    // flag.
    for (FacetBucket b : buckets) {
      FacetBucketConverter.marshalNode(b, writer, context, mapper, fields);
    }
  }
  
  /**
   * Unmarshals a list of FacetBuckets from the stream. 
   * 
   * @param reader The reader
   * @param context The unmarshaling context
   * @param field The name of the field associated with the buckets
   * @return The list of buckets
   */
  public List<FacetBucket> unmarshalBuckets(HierarchicalStreamReader reader, UnmarshallingContext context, String field) {
    // Every child of the current node is read as a bucket tagged with the same field name, so a
    // node with no children yields an empty list.
    List<FacetBucket> buckets = new ArrayList<FacetBucket>();
    while (reader.hasMoreChildren()) {
      reader.moveDown();
      buckets.add(FacetBucketConverter.unmarshal(reader, context, mapper, field));
      reader.moveUp();
    }
    return buckets;
  }
}
