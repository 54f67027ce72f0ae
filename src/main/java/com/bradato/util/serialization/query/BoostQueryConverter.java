/*
 * Converts BoostQuery objects to and from XStream's hierarchical stream form, using helpers
 * inherited from AbstractQueryConverter. marshal writes the boost and parameters first, then
 * optional query and boost wrapper nodes that each hold one nested query element, then a
 * scoreFunctions array when it has entries. unmarshal reads the boost back and walks the children
 * in whatever order they appear, dispatching on node name.
 */
package com.bradato.util.serialization.query;

import com.bradato.model.query.BoostQuery;
import com.bradato.model.query.Query;
import com.bradato.model.request.fields.FieldExpression;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * Handles the construction of BoostQuery objects
 */
public class BoostQueryConverter extends AbstractQueryConverter {
    public static final String ALIAS = "boostQuery";

    public boolean canConvert(Class clazz) {
        // An exact class match, so subclasses of BoostQuery are not picked up by this converter.
        return BoostQuery.class.equals(clazz);
    }

    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        final BoostQuery q = (BoostQuery)source;
        marshalBoost(q, writer);
        marshalParameters(q, writer, context);
        final Query query = q.getQuery();
        if (query != null) {
            writer.startNode("query");
            marshalNode(query, writer, context, mapper);        
            writer.endNode();
        }

        final Query boost = q.getBoostQuery();
        if(boost != null) {
            writer.startNode("boost");
            marshalNode(boost, writer, context, mapper);
            writer.endNode();
        }
        
        FieldExpression[] scoreFunctions = q.getScoreFunctions();
        // An empty array writes no scoreFunctions node, so on reading back setScoreFunctions is
        // not called and the new BoostQuery keeps its constructor's value.
        if (scoreFunctions.length > 0)
        {
          marshalArray(writer, context, mapper, "scoreFunctions", scoreFunctions);
        }
    }

    @Override
    public BoostQuery unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        final BoostQuery q = new BoostQuery();
        unmarshalBoost(q, reader);
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            final String name = reader.getNodeName();
            if (name.equals("parameter")) {
                unmarshalParameter(q, reader, context);
            } else if (name.equals("query")) {
                // moveDown enters the single element inside the query wrapper so unmarshalNode
                // reads that element rather than the wrapper; the paired moveUp returns to the
                // wrapper before the loop's own moveUp leaves it.
                reader.moveDown();
                q.setQuery(unmarshalNode(q, reader, context, mapper));
                reader.moveUp();
            } else if(name.equals("boost")) {
                reader.moveDown();
                q.setBoostQuery(unmarshalNode(q, reader, context, mapper));
                reader.moveUp();
            } else if (name.equals("scoreFunctions")) {
              q.setScoreFunctions(unmarshalList(reader, context, mapper, FieldExpression.class));
            }
            // Children with unrecognised names reach this point untouched and are skipped without
            // error.
            reader.moveUp();
        }
        return q;
    }   
}
