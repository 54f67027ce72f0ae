package com.bradato.util.serialization;

import com.bradato.model.WorkflowQueue;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;

/**
 * A converter for a WorkflowQueue.
 * 
 */
public class WorkflowQueueConverter extends AbstractConverter {

  /**
   * Element name that marshalNode wraps around the queue. Readers must step into this node
   * themselves before calling unmarshal, which reads only the current node and its children.
   */
  public static final String WORKFLOW_QUEUE = "workflows";
  
  /* (non-Javadoc)
   * @see com.thoughtworks.xstream.converters.ConverterMatcher#canConvert(java.lang.Class)
   */
  @SuppressWarnings("rawtypes")
  @Override
  public boolean canConvert(final Class type) {
    // Exact class match, so subclasses of WorkflowQueue are not claimed by this converter.
    return WorkflowQueue.class.equals(type);
  }

  /* (non-Javadoc)
   * @see com.thoughtworks.xstream.converters.Converter#marshal(java.lang.Object, com.thoughtworks.xstream.io.HierarchicalStreamWriter, com.thoughtworks.xstream.converters.MarshallingContext)
   */
  @Override
  public void marshal(final Object source, final HierarchicalStreamWriter writer, final MarshallingContext context) {
    marshal((WorkflowQueue)source, writer, context, mapper);
  }

  /* (non-Javadoc)
   * @see com.thoughtworks.xstream.converters.Converter#unmarshal(com.thoughtworks.xstream.io.HierarchicalStreamReader, com.thoughtworks.xstream.converters.UnmarshallingContext)
   */
  @Override
  public WorkflowQueue unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context) {
    return unmarshal(reader, context, mapper);
  }

  /**
   * Writes the queue wrapped in a workflows node, unless it is null or empty and not routed immediately.
   */
  public static void marshalNode(final WorkflowQueue queue, final HierarchicalStreamWriter writer, final MarshallingContext context, final Mapper mapper) {
    // A null queue, or an empty queue that is not routed immediately, writes nothing, so readers
    // must allow the node to be absent. An empty queue with routeImmediately set is still written
    // so that the flag survives.
    if (queue != null && (queue.size() > 0 || queue.isRouteImmediately())) {
      writer.startNode(WORKFLOW_QUEUE);
      marshal(queue, writer, context, mapper);
      writer.endNode();
    }
  }

  /**
   * Marshals the values of the queue to the writer. The responsibility of creating the actual workflow node is on the context
   * that requires it being there.
   * @param queue - the queue to marshal
   * @param writer - the hierarchical stream where the workflow nodes will be written.
   * @param context - the marshalling context
   * @param mapper - the mapper to use
   */
  public static void marshal(final WorkflowQueue queue, final HierarchicalStreamWriter writer, final MarshallingContext context, final Mapper mapper) {
    // The flag is written only when true, and an absent attribute reads back as false. Attributes
    // go before the workflow children because the writer accepts attributes only before child
    // nodes.
    boolean isRouteImmediately = queue.isRouteImmediately();
    if (isRouteImmediately) {
      writer.addAttribute("routeImmediately", Boolean.toString(isRouteImmediately));
    }
    // Child order follows the queue's iteration order, and unmarshal appends in document order, so
    // the order is kept on a round trip.
    for (String workflow : queue) {
      writer.startNode("workflow");
      writer.addAttribute("name", workflow);
      writer.endNode();
    }
  }
  
  /**
   * This will unmarshall a WorkflowQueue from the current node and its workflow children.
   * @param reader the HierarchicalStreamReader
   * @param context the unmarshalling context
   * @param mapper the mapper to use
   * @return the unmarshalled queue
   */
  public static WorkflowQueue unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context, final Mapper mapper) {
    boolean isRouteImmediately = getAttribute(reader, "routeImmediately", false);
    String forceOnQueue = getAttribute(reader, "forceOnQueue", (String)null);
    WorkflowQueue workflows = new WorkflowQueue(isRouteImmediately, forceOnQueue);
    
    // Every child is treated as a workflow entry whatever its node name, and only its name
    // attribute is used.
    while (reader.hasMoreChildren()) {
      reader.moveDown();
      workflows.append(reader.getAttribute("name"));
      reader.moveUp();
    }
    
    return workflows;
  }

}
