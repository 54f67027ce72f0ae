/*
 * Converts QueryPlugin objects, a named plugin query with a boost and parameters, to and from
 * XStream's hierarchical stream form. The name is an attribute on the node; boost and parameters
 * follow through the inherited helpers, and unmarshal reads them back in the same order.
 */
package com.bradato.util.serialization.query;

import com.bradato.model.query.QueryPlugin;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * XStream converter for QueryPlugin instances.
 */
public class QueryPluginConverter extends AbstractQueryConverter {
    public static final String ALIAS = "queryPlugin";

    public boolean canConvert(Class clazz) {
        return QueryPlugin.class.equals(clazz);
    }

    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        final QueryPlugin q = (QueryPlugin)source;
        final String name = q.getName();
        // A null name writes no attribute, and getAttribute returns null for a missing attribute,
        // so the plugin is rebuilt with a null name.
        if(name != null){
            writer.addAttribute("name", name);
        }
        marshalBoost(q, writer);
        marshalParameters(q, writer, context);
    }

    @Override
    public QueryPlugin unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        final QueryPlugin q = new QueryPlugin(reader.getAttribute("name"));
        unmarshalBoost(q, reader);
        unmarshalParameters(q, reader, context);
        return q;
    }   
}
