/*
 * Converts a Cluster tree: a label attribute, a query node holding the filter, a documents node
 * with one id per document, and a children node with each child cluster written through
 * marshalNode. Reading rebuilds the same shape, dispatching on node name so child order does not
 * matter, and converts each child through the context using the class named by its node.
 */
package com.bradato.util.serialization;

import com.bradato.model.query.Query;
import com.bradato.model.request.Cluster;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * Convert a Cluster into XML.
 * 
 */
public class ClusterConverter extends AbstractConverter
{
    public static final String CLUSTER = "cluster";
    
    @SuppressWarnings("unchecked")
    @Override
    public boolean canConvert(final Class type)
    {
        return Cluster.class.equals(type);
    }

    @Override
    public void marshal(final Object source, final HierarchicalStreamWriter writer, final MarshallingContext context)
    {
        final Cluster cluster = (Cluster)source;
        addAttribute(writer, "label", cluster.getLabel());
        
        writer.startNode("query");
        marshalNode(cluster.getFilter(), writer, context, this.mapper);
        writer.endNode();
        
        writer.startNode("documents");
        for (String docid : cluster)
        {
            writer.startNode("id");
            writer.setValue(docid);
            writer.endNode();
        }
        writer.endNode();
        
        writer.startNode("children");
        for (Cluster child : cluster.getChildren())
        {
            marshalNode(child, writer, context, this.mapper);
        }
        writer.endNode();
    }

    @Override
    public Cluster unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context)
    {
        // An empty label is passed as the default for a missing label attribute.
        final Cluster cluster = new Cluster(getAttribute(reader, "label", ""));
        
        while (reader.hasMoreChildren())
        {
            reader.moveDown();
            final String node = reader.getNodeName();
            if ("query".equals(node))
            {
                // An empty query node leaves the filter unset; otherwise its single child is
                // decoded as a Query.
                if (reader.hasMoreChildren())
                {
                    reader.moveDown();
                    cluster.setFilter(unmarshalNode(cluster, reader, context, Query.class));
                    reader.moveUp();
                }
            }
            else if ("documents".equals(node))
            {
                while (reader.hasMoreChildren())
                {
                    reader.moveDown();
                    // Ids are read as plain text, and the id node name is not checked.
                    cluster.addDocument(reader.getValue());
                    reader.moveUp();
                }
            }
            else if ("children".equals(node))
            {
                while (reader.hasMoreChildren())
                {
                    reader.moveDown();
                    // Each child's class is resolved from its node name, which marshalNode set,
                    // and the result is cast to Cluster, so a child that maps to another class
                    // fails with a ClassCastException.
                    cluster.addCluster((Cluster)context.convertAnother(cluster, getClass(reader, this.mapper)));
                    reader.moveUp();
                }
            }
            reader.moveUp();
        }
        return cluster;
    }
}
