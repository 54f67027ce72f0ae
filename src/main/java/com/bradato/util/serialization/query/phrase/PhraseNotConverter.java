package com.bradato.util.serialization.query.phrase;

import com.bradato.model.query.phrase.Phrase;
import com.bradato.model.query.phrase.PhraseNot;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * XStream converter for PhraseNot. The parameters come first, then the negated phrase as one child
 * element named by its alias.
 * <pre>
 * &lt;phraseNot&gt;
 *   &lt;searchTerm text="frog" /&gt;
 * &lt;/phraseNot&gt;
 * </pre>
 */
public class PhraseNotConverter extends AbstractPhraseConverter {

    @Override
    public boolean canConvert(Class clazz) {
        return PhraseNot.class.equals(clazz);
    }

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        PhraseNot phrase = (PhraseNot) source;

        addParameters(writer, context, phrase);

        Phrase term = phrase.getPhrase();
        if (term != null) {
            writer.startNode(getAlias(term, mapper));
            context.convertAnother(term);
            writer.endNode();
        }
    }

    @Override
    public PhraseNot unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        PhraseNot phrase = new PhraseNot();

        phrase.setBoost(getBoost(reader));

        while (reader.hasMoreChildren()) {
            reader.moveDown();

            if ("parameter".equals(reader.getNodeName())) {
                getParameter(reader, context, phrase);
            } else {
                // Every child other than "parameter" is read as the negated phrase; of several,
                // the last one wins.
                phrase.setPhrase((Phrase) context.convertAnother(phrase, getClass(reader, mapper)));
            }

            reader.moveUp();
        }

        return phrase;
    }
}
