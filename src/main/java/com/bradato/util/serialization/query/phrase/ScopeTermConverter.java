/*
 * Maps a ScopeTerm to XML attributes and back, with no child phrases. Text, the start and end
 * offsets and the annotations are attributes, and parameters are handled by the inherited helpers.
 */
package com.bradato.util.serialization.query.phrase;

import com.bradato.model.query.phrase.ScopeTerm;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class ScopeTermConverter extends AbstractPhraseConverter {

    @Override
    public boolean canConvert(Class clazz) {
        return ScopeTerm.class.equals(clazz);
    }

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        ScopeTerm phrase = (ScopeTerm) source;

        if (phrase.getText() != null) {
            writer.addAttribute("text", phrase.getText());
        }
        // Offsets of 0 are left out of the output, and unmarshal passes 0 as the fallback for a
        // missing offset, so they read back unchanged; e.g. startOffset 0 and endOffset 5 write
        // only endOffset="5".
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
    public ScopeTerm unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        ScopeTerm phrase = new ScopeTerm();

        // A missing text attribute reads as null, matching marshal, which writes text only when it
        // is not null.
        phrase.setText(reader.getAttribute("text"));
        phrase.setStartOffset(getAttribute(reader, "startOffset", 0));
        phrase.setEndOffset(getAttribute(reader, "endOffset", 0));
        phrase.setAnnotations(getAnnotations(reader.getAttribute("annotations")));
        getParameters(reader, context, phrase);

        return phrase;
    }
}
