package com.bradato.util.serialization.query.phrase;

import com.bradato.model.query.phrase.Phrase;
import com.bradato.model.query.phrase.PhraseOr;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * XStream converter for PhraseOr. The parameters come first, then each phrase as a child element
 * named by its alias, in order.
 * <pre>
 * &lt;phraseOr&gt;
 *   &lt;searchTerm text="green" /&gt;
 *   &lt;searchTerm text="frog" /&gt;
 * &lt;/phraseOr&gt;
 * </pre>
 */
public class PhraseOrConverter extends AbstractPhraseConverter {

    @Override
    public boolean canConvert(Class clazz) {
        return PhraseOr.class.equals(clazz);
    }

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        PhraseOr phrase = (PhraseOr) source;

        addParameters(writer, context, phrase);

        for (Phrase term : phrase) {
            writer.startNode(getAlias(term, mapper));
            context.convertAnother(term);
            writer.endNode();
        }
    }

    @Override
    public PhraseOr unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        PhraseOr phrase = new PhraseOr();

        phrase.setBoost(getBoost(reader));

        while (reader.hasMoreChildren()) {
            reader.moveDown();

            if ("parameter".equals(reader.getNodeName())) {
                getParameter(reader, context, phrase);
            } else {
                // Every other child is one of the phrases, appended in document order.
                phrase.add((Phrase) context.convertAnother(phrase, getClass(reader, mapper)));
            }

            reader.moveUp();
        }

        return phrase;
    }
}
