/*
 * Converts PhraseQuery objects, an optional field name plus a Phrase, to and from XStream's
 * hierarchical stream form. The field goes in an attribute, followed by the boost and parameters,
 * then the Phrase nested two levels deep: a phrase wrapper containing an element named with the
 * Phrase's alias. unmarshal steps into that inner element and converts it with the query as
 * parent, skipping children with unrecognised names.
 */
package com.bradato.util.serialization.query;

import com.bradato.model.query.PhraseQuery;
import com.bradato.model.query.phrase.Phrase;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * Handles the construction of PhraseQuery objects
 */
public class PhraseQueryConverter extends AbstractQueryConverter {
    public static final String ALIAS = "phrase";

    public boolean canConvert(Class clazz) {
        return PhraseQuery.class.equals(clazz);
    }

    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        final PhraseQuery q = (PhraseQuery)source;

        if(q.getField() != null) {
            writer.addAttribute("field", q.getField());
        }

        marshalBoost(q, writer);
        
        marshalParameters(q, writer, context);

        final Phrase phrase = q.getPhrase();
        if(phrase != null) { 
            writer.startNode("phrase");
            // The inner element's name is the alias of the Phrase's class, which unmarshal turns
            // back into a class from the reader's current node.
            writer.startNode(getAlias(phrase, mapper));
            context.convertAnother(phrase);
            writer.endNode();
            writer.endNode();
        }
    }

    @Override
    public PhraseQuery unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        final PhraseQuery q = new PhraseQuery();
        // A missing field attribute gives null, which matches marshal leaving the attribute out
        // for a null field.
        q.setField(reader.getAttribute("field"));
        
        unmarshalBoost(q, reader);
        
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            final String name = reader.getNodeName();

            if (name.equals("parameter")) {
              unmarshalParameter(q, reader, context);
            } else if(name.equals("phrase")) {
                reader.moveDown();
                
                // The current query is passed as the parent of the Phrase.
                q.setPhrase((Phrase)context.convertAnother(q, getClass(reader, mapper)));

                reader.moveUp();
            }

            reader.moveUp();
        }

        return q;
    }   
}
