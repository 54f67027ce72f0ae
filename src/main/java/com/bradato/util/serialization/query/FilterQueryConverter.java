/*
 * Converts FilterQuery objects, a main query paired with a filter query, to and from XStream's
 * hierarchical stream form. Unlike the wrapper-plus-element layout used by the other query
 * converters, each nested query is written straight into its query or filter node, with a class
 * attribute giving its alias. unmarshal reads that attribute to pick the class and converts the
 * node's contents in place, without stepping further down. Unrecognised child names are skipped.
 */
package com.bradato.util.serialization.query;

import com.bradato.model.query.FilterQuery;
import com.bradato.model.query.Query;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * Handles the construction of FilterQuery objects
 */
public class FilterQueryConverter extends AbstractQueryConverter {
    public static final String ALIAS = "filterQuery";

    public boolean canConvert(Class clazz) {
        return FilterQuery.class.equals(clazz);
    }

    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        final FilterQuery q = (FilterQuery)source;
        
        marshalBoost(q, writer);
        marshalParameters(q, writer, context);
        
        final Query query = q.getQuery();
        if (query != null) {
            writer.startNode("query");
            // The class attribute is added before convertAnother writes the nested query's
            // content, since a node's attributes have to be set before anything is written inside
            // it.
            writer.addAttribute("class", getAlias(query, mapper));
            context.convertAnother(query);
            writer.endNode();
        }

        final Query filter = q.getFilter();
        if(filter != null) {
            writer.startNode("filter");
            writer.addAttribute("class", getAlias(filter, mapper));
            context.convertAnother(filter);
            writer.endNode();
        }
    }

    @Override
    public FilterQuery unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        final FilterQuery q = new FilterQuery();
        unmarshalBoost(q, reader);
        
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            final String name = reader.getNodeName();
            if (name.equals("parameter")) {
                unmarshalParameter(q, reader, context);
            } else if (name.equals("query")) {
                // No moveDown here: the reader stays on the query node, and its class attribute
                // picks the converter that reads that node's attributes and children as the nested
                // query.
                q.setQuery((Query)context.convertAnother(null, getClass(mapper, reader.getAttribute("class"))));
            } else if(name.equals("filter")) {
                q.setFilter((Query)context.convertAnother(null, getClass(mapper, reader.getAttribute("class"))));
            }
            reader.moveUp();
        }
        return q;
    }   
}
