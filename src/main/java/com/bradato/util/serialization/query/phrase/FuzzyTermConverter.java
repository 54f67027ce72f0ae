/*
 * Writes a FuzzyTerm's text, offsets and annotation bits as attributes, then its boost and
 * parameters through addParameters. Reading uses the same defaults, so omitted values come back
 * unchanged.
 */
package com.bradato.util.serialization.query.phrase;

import com.bradato.model.query.phrase.FuzzyTerm;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * Converter for FuzzyTerm. Text, offsets and annotations are attributes, followed by
 * parameters.
 */
public class FuzzyTermConverter extends AbstractPhraseConverter {

    @Override
    public boolean canConvert(Class clazz) {
        // Only the exact class matches.
        return FuzzyTerm.class.equals(clazz);
    }

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        FuzzyTerm phrase = (FuzzyTerm) source;

        if (phrase.getText() != null) {
            writer.addAttribute("text", phrase.getText());
        }
        // Offsets of 0 are omitted and read back as 0 through getAttribute's default, so they
        // round-trip.
        if (phrase.getStartOffset() != 0) {
            writer.addAttribute("startOffset", Integer.toString(phrase.getStartOffset()));
        }
        if (phrase.getEndOffset() != 0) {
            writer.addAttribute("endOffset", Integer.toString(phrase.getEndOffset()));
        }
        // The bits are written in hex and read with parseUnsignedLong, for example 255 becomes
        // "ff", and -1 becomes "ffffffffffffffff", which parses back to -1.
        addAnnotations(writer, "annotations", phrase.getAnnotations());

        // This must come last, because it adds the boost attribute and then opens the parameter
        // children.
        addParameters(writer, context, phrase);
    }

    @Override
    public FuzzyTerm unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        FuzzyTerm phrase = new FuzzyTerm();

        phrase.setText(reader.getAttribute("text"));
        phrase.setStartOffset(getAttribute(reader, "startOffset", 0));
        phrase.setEndOffset(getAttribute(reader, "endOffset", 0));
        phrase.setAnnotations(getAnnotations(reader.getAttribute("annotations")));
        // A FuzzyTerm has no phrase children, so getParameters reads the boost and then treats
        // every child as a parameter.
        getParameters(reader, context, phrase);

        return phrase;
    }
}
