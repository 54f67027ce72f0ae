/*
 * Maps a ScopeFilter to XML and back. The scope is an attribute, parameters go through the
 * inherited helpers, and the wrapped phrase is one child element, so the whole query tree is
 * written and read by recursing through the XStream context.
 */
package com.bradato.util.serialization.query.phrase;

import com.bradato.model.query.phrase.Phrase;
import com.bradato.model.query.phrase.ScopeFilter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class ScopeFilterConverter extends AbstractPhraseConverter {

    @Override
    public boolean canConvert(Class clazz) {
        return ScopeFilter.class.equals(clazz);
    }

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        ScopeFilter phrase = (ScopeFilter) source;
        if (phrase.getScope() != null) {
            writer.addAttribute("scope", phrase.getScope());
        }

        addParameters(writer, context, phrase);

        Phrase term = phrase.getPhrase();
        if (term != null) {
            // The child element is named after the wrapped phrase's class alias, so that on read
            // the mapper can choose the matching class and converter for it.
            writer.startNode(getAlias(term, mapper));
            context.convertAnother(term);
            writer.endNode();
        }
    }

    @Override
    public ScopeFilter unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        ScopeFilter phrase = new ScopeFilter();

        phrase.setScope(reader.getAttribute("scope"));

        phrase.setBoost(getBoost(reader));

        // Every child not named parameter is taken as the wrapped phrase; if several appear, each
        // replaces the one before, so only the last is kept.
        while (reader.hasMoreChildren()) {
            reader.moveDown();

            if ("parameter".equals(reader.getNodeName())) {
                getParameter(reader, context, phrase);
            } else {
                phrase.setPhrase((Phrase) context.convertAnother(phrase, this.getClass(reader, mapper)));
            }

            reader.moveUp();
        }

        return phrase;
    }
}
