/*
 * Maps a SearchTerm to flat XML attributes and back. Text, the offsets and the annotations are
 * attributes, and parameters go through the inherited helpers; there are no nested phrases.
 */
package com.bradato.util.serialization.query.phrase;

import com.bradato.model.query.phrase.SearchTerm;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class SearchTermConverter extends AbstractPhraseConverter {

    @Override
    public boolean canConvert(Class clazz) {
        return SearchTerm.class.equals(clazz);
    }

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        SearchTerm phrase = (SearchTerm) source;

        if (phrase.getText() != null) {
            writer.addAttribute("text", phrase.getText());
        }
        // A zero offset is omitted, and 0 is the fallback passed when reading, so omission and
        // zero mean the same; e.g. offsets 3 and 0 write only startOffset="3".
        if (phrase.getStartOffset() != 0) {
            writer.addAttribute("startOffset", Integer.toString(phrase.getStartOffset()));
        }
        if (phrase.getEndOffset() != 0) {
            writer.addAttribute("endOffset", Integer.toString(phrase.getEndOffset()));
        }
        addAnnotations(writer, "annotations", phrase.getAnnotations());

        addParameters(writer, context, phrase);
    }

    @Override
    public SearchTerm unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        SearchTerm phrase = new SearchTerm();

        // Text that was null is never written, so it reads back as null from the absent attribute.
        phrase.setText(reader.getAttribute("text"));
        phrase.setStartOffset(getAttribute(reader, "startOffset", 0));
        phrase.setEndOffset(getAttribute(reader, "endOffset", 0));
        phrase.setAnnotations(getAnnotations(reader.getAttribute("annotations")));
        getParameters(reader, context, phrase);

        return phrase;
    }
}
