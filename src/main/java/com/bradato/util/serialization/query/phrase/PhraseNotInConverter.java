/*
 * Converts a PhraseNotIn to and from XStream's element tree. Marshal writes the boost and
 * parameters through the base class, then the main phrase and the excluding phrase as child
 * elements. Unmarshal walks the children and picks by node name: "parameter" sets a parameter,
 * "excluded" steps one level deeper to read the excluding phrase, and any other name is the main
 * phrase. Each moveDown must be matched by a moveUp, or later reads land on the wrong element.
 */
package com.bradato.util.serialization.query.phrase;

import com.bradato.model.query.phrase.Phrase;
import com.bradato.model.query.phrase.PhraseNotIn;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * XStream converter for PhraseNotIn. The parameters come first, then the phrase as a child element
 * named by its alias, then the excluding phrase inside an "excluded" element.
 * <pre>
 * &lt;phraseNotIn&gt;
 *   &lt;searchTerm text="frog" /&gt;
 *   &lt;excluded&gt;
 *     &lt;scopeTerm text="title" /&gt;
 *   &lt;/excluded&gt;
 * &lt;/phraseNotIn&gt;
 * </pre>
 */
public class PhraseNotInConverter extends AbstractPhraseConverter {

    @Override
    public boolean canConvert(Class clazz) {
        return PhraseNotIn.class.equals(clazz);
    }

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        PhraseNotIn phrase = (PhraseNotIn) source;

        // This must run before any startNode, because it may add the boost attribute, and
        // attributes can't follow a child element.
        addParameters(writer, context, phrase);

        Phrase term = phrase.getPhrase();
        if (term != null) {
            writer.startNode(getAlias(term, mapper));
            context.convertAnother(term);
            writer.endNode();
        }

        Phrase excluded = phrase.getExcluded();
        if (excluded != null) {
            // There are two nested nodes, so two endNode calls are needed. The wrapper keeps the
            // excluding phrase apart from the main phrase, whose alias could be any phrase type.
            writer.startNode("excluded");
            writer.startNode(getAlias(excluded, mapper));
            context.convertAnother(excluded);
            writer.endNode();
            writer.endNode();
        }
    }

    @Override
    public PhraseNotIn unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        PhraseNotIn phrase = new PhraseNotIn();

        phrase.setBoost(getBoost(reader));

        // Children can come in any order. A phrase that marshal left out stays null here.
        while (reader.hasMoreChildren()) {
            reader.moveDown();

            String name = reader.getNodeName();
            if ("parameter".equals(name)) {
                getParameter(reader, context, phrase);
            } else if ("excluded".equals(name)) {
                // The wrapper holds one element, the excluding phrase.
                reader.moveDown();
                phrase.setExcluded((Phrase) context.convertAnother(phrase, getClass(reader, mapper)));
                reader.moveUp();
            } else {
                // If there are several such children, the last one read wins.
                phrase.setPhrase((Phrase) context.convertAnother(phrase, getClass(reader, mapper)));
            }

            reader.moveUp();
        }

        return phrase;
    }
}
