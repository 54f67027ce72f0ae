/*
 * Converts FieldExpressionQuery objects, which wrap a single FieldExpression, to and from
 * XStream's hierarchical stream form. marshal writes the boost and parameters, then, when the
 * expression is set, a field wrapper holding one element for it. unmarshal reads the boost, then
 * accepts only field and parameter children and rejects anything else with
 * IllegalArgumentException.
 */
package com.bradato.util.serialization.query;

import com.bradato.model.query.FieldExpressionQuery;
import com.bradato.model.request.fields.FieldExpression;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * Handles the construction of FieldExpressionQuery objects
 * @see FieldExpressionQuery
 */
public class FieldExpressionQueryConverter extends AbstractQueryConverter {
    public static final String ALIAS = "fieldExpressionQuery";

    public boolean canConvert(Class clazz) {
        return FieldExpressionQuery.class.equals(clazz);
    }

    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        final FieldExpressionQuery q = (FieldExpressionQuery)source;
        marshalBoost(q, writer);
        marshalParameters(q, writer, context);
        
        FieldExpression field = q.getField();
        // A null field writes no node, so the query read back has no field set.
        if (field != null) {
            writer.startNode("field");
            marshalNode(field, writer, context, mapper);
            writer.endNode();
        }
    }

    @Override
    public FieldExpressionQuery unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        final FieldExpressionQuery q = new FieldExpressionQuery();
        unmarshalBoost(q, reader);

        while (reader.hasMoreChildren()) {
            reader.moveDown();
            final String name = reader.getNodeName();

            if (name.equals("field")) {
                reader.moveDown();
                // The wrapped element's node name maps to the expression class through the mapper;
                // the cast throws ClassCastException if that class is not a FieldExpression.
                q.setField((FieldExpression)context.convertAnother(null, getClass(mapper, reader.getNodeName())));
                reader.moveUp();
            }
            else if (name.equals("parameter")) {
              unmarshalParameter(q, reader, context);
            }
            else {
                throw new IllegalArgumentException("FieldExpressionQuery: unknown element " + name);
            }
            reader.moveUp();
        }

        return q;
    }  
}
