/*
 * Converts QueryString objects, whose query text is the node's own text value, to and from
 * XStream's hierarchical stream form. A null query text is recorded as a null="true" attribute
 * instead of text. marshal writes attributes and parameter children before the text value, and
 * unmarshal reads the parameters before fetching the text.
 */
package com.bradato.util.serialization.query;

import com.bradato.model.query.QueryString;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * Handles the construction of QueryString objects
 */
public class QueryStringConverter extends AbstractQueryConverter {
    public static final String ALIAS = "query";

    public boolean canConvert(Class clazz) {
        return QueryString.class.equals(clazz);
    }

    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        final QueryString q = (QueryString)source;

        final String query = q.getQueryString();
        if(query == null) {
            // A node's attributes must be added before its value is written, which is why the null
            // flag and boost come first and setValue comes last.
            writer.addAttribute("null", "true");
        }

        marshalBoost(q, writer);
        marshalParameters(q, writer, context);

        if(query != null) {
            writer.setValue(query);
        }
    }

    @Override 
    public QueryString unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        final QueryString q = new QueryString(null);
        // The flag defaults to false when the attribute is absent, so a query written with text
        // has that text read back.
        final boolean nullQuery = getAttribute(reader, "null", false);

        unmarshalBoost(q, reader);

        while (reader.hasMoreChildren()) {
            reader.moveDown();

	        final String name = reader.getNodeName();
	        if (name.equals("parameter")) {
	            unmarshalParameter(q, reader, context);
	        }

	        reader.moveUp();
        }

        // The query text is read only after the parameters have been read.
        if(!nullQuery) {
            q.setQueryString(reader.getValue());
        }

        return q;
    }   
}
