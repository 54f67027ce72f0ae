package com.bradato.util.serialization.query.phrase;

import com.bradato.model.query.phrase.Phrase;
import com.bradato.model.query.phrase.PhraseNear;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * XStream converter for PhraseNear. The parameters come first, then each phrase as a child element
 * named by its alias, in order.
 * <pre>
 * &lt;near&gt;
 *   &lt;searchTerm text="green" /&gt;
 *   &lt;searchTerm text="frog" /&gt;
 * &lt;/near&gt;
 * </pre>
 */
public class PhraseNearConverter extends AbstractPhraseConverter {

    @Override
    public boolean canConvert(Class clazz) {
        return PhraseNear.class.equals(clazz);
    }

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        PhraseNear phrase = (PhraseNear) source;

        addParameters(writer, context, phrase);

        for (Phrase term : phrase) {
            writer.startNode(getAlias(term, mapper));
            context.convertAnother(term);
            writer.endNode();
        }
    }

    @Override
    public PhraseNear unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        PhraseNear phrase = new PhraseNear();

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
