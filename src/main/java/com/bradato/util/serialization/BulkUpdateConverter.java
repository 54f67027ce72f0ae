/*
 * Writes a BulkUpdate as the common message content followed by optional schema, query and
 * queryWorkflows nodes, one id node per targeted document and a doc node holding the update
 * document. Reading creates the message through the overridable newBulkUpdate factory, reads the
 * common content, then dispatches each remaining child by node name, so child order does not
 * matter and unknown children are ignored. Query, workflow and document parts are delegated to
 * static helpers of AbstractQueryConverter, WorkflowQueueConverter and BradatoDocumentConverter.
 */
package com.bradato.util.serialization;

import com.bradato.messages.BulkUpdate;
import com.bradato.model.WorkflowQueue;
import com.bradato.model.query.Query;
import com.bradato.util.serialization.query.AbstractQueryConverter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.Map;
import java.util.Set;

/**
 * Serializes BulkUpdate.
 * 
 */
public class BulkUpdateConverter extends AbstractPlatformMessageConverter
{
    @Override
    @SuppressWarnings("unchecked")
    public boolean canConvert(final Class clazz)
    {
        return BulkUpdate.class.equals(clazz);
    }
    
    @Override
    public void marshal(final Object source,
                        final HierarchicalStreamWriter writer,
                        final MarshallingContext context)
    {
        final BulkUpdate message = (BulkUpdate)source;
        final Query query = message.getQuery();
        final WorkflowQueue workflows = message.getQueryWorkflowQueue();
        
        // Maps each zone to the document ids in it; it must not be null, since size() is called on
        // it below.
        final Map<String, Set<String>> ids = message.getDocumentMap();
        final String schemaName = message.getSchemaName();
        
        // The common message content is written before the nodes below, and unmarshal reads it
        // first too.
        marshalMessage(message, writer, context, this.mapper);
        
        if (schemaName!=null)
        {
            writer.startNode("schema");
            writer.setValue(schemaName);
            writer.endNode();
        }

        if (query != null)
        {
            writer.startNode("query");
            marshalNode(query, writer, context, this.mapper);
            writer.endNode();
        }
        
        if (workflows != null)
        {
            writer.startNode("queryWorkflows");
            WorkflowQueueConverter.marshal(workflows, writer, context, this.mapper);
            writer.endNode();
        }

        // Each id gets its own node tagged with its zone: a map of z1 to a and b becomes two id
        // nodes with zone z1 and values a and b. A null zone writes no zone attribute, and the
        // reader then passes null back to addDocumentId.
        if (ids.size() > 0)
        {
            for (final Map.Entry<String, Set<String>> entry : ids.entrySet()) {
                final String zone = entry.getKey();
                for (final String id : entry.getValue()) {
                    writer.startNode("id");
                    if (zone != null) {
                        writer.addAttribute("zone", zone);
                    }
                    writer.setValue(id);
                    writer.endNode();
                }
            }
        }
        
        // The doc node is always written, even with an empty id map and no query.
        writer.startNode("doc");
        context.convertAnother(message.getDocument());
        writer.endNode();
    }
    
    /**
     * default impl creates a BulkUpdate but subclasses can override to make their own.
     */
    protected BulkUpdate newBulkUpdate()
    {
        return new BulkUpdate();
    }

    @Override
    public Object unmarshal(final HierarchicalStreamReader reader,
                            final UnmarshallingContext context)
    {
        final BulkUpdate message = newBulkUpdate();
        unmarshalMessage(message, reader, context, this.mapper);

        while (reader.hasMoreChildren())
        {
            reader.moveDown();
            final String node = reader.getNodeName();
            if ("id".equals(node))
            {
               final String zone = reader.getAttribute("zone");
               message.addDocumentId(zone, reader.getValue());
            }
            else if ("query".equals(node))
            {
                message.setQuery(AbstractQueryConverter.unmarshalQuery(reader, context, this.mapper));
            }
            else if ("queryWorkflows".equals(node))
            {
                message.setQueryWorkflowQueue(WorkflowQueueConverter.unmarshal(reader, context, this.mapper));
            }
            else if ("doc".equals(node))
            {
                // The document is filled in place on the one the new message already holds, so
                // newBulkUpdate must return a message whose document is not null; the mode it
                // already has is kept when the mode attribute is absent.
                BradatoDocumentConverter.unmarshal(message.getDocument(), reader, context, this.mapper);
            }
            else if ("schema".equals(node))
            {
                message.setSchemaName(reader.getValue());
            }
            reader.moveUp();
        }
        return message;
    }
}
