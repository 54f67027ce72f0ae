/*
 * Maps a RegexTerm to XStream output and back. marshal writes the text and any nonzero offsets as
 * attributes, then hands annotations and parameters to the base-class helpers. unmarshal reads
 * them in the same order into a new term.
 */
package com.bradato.util.serialization.query.phrase;

import com.bradato.model.query.phrase.RegexTerm;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * Converter for RegexTerm. Text, offsets and annotations are attributes, followed by
 * parameters.
 */
public class RegexTermConverter extends AbstractPhraseConverter {

    @Override
    public boolean canConvert(Class clazz) {
        // Exact class match, so a subclass of RegexTerm is not taken by this converter.
        return RegexTerm.class.equals(clazz);
    }

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        RegexTerm phrase = (RegexTerm) source;

        // A null text writes no attribute, and XStream's getAttribute gives null for a missing
        // one, so a null text survives the round trip.
        if (phrase.getText() != null) {
            writer.addAttribute("text", phrase.getText());
        }
        // Zero offsets are left out, and unmarshal defaults both to 0, so an offset of 0 and an
        // absent attribute read back alike.
        if (phrase.getStartOffset() != 0) {
            writer.addAttribute("startOffset", Integer.toString(phrase.getStartOffset()));
        }
        if (phrase.getEndOffset() != 0) {
            writer.addAttribute("endOffset", Integer.toString(phrase.getEndOffset()));
        }
        addAnnotations(writer, "annotations", phrase.getAnnotations());

        // Kept after every addAttribute, because XStream accepts attributes only before a child
        // node is started.
        addParameters(writer, context, phrase);
    }

    @Override
    public RegexTerm unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        RegexTerm phrase = new RegexTerm();

        phrase.setText(reader.getAttribute("text"));
        phrase.setStartOffset(getAttribute(reader, "startOffset", 0));
        phrase.setEndOffset(getAttribute(reader, "endOffset", 0));
        phrase.setAnnotations(getAnnotations(reader.getAttribute("annotations")));
        getParameters(reader, context, phrase);

        return phrase;
    }
}
