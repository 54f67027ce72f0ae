/*
 * Maps a TermRange to XML attributes and back. The lower and upper bounds are written only when
 * not null, while both inclusion flags are always written as true or false; parameters go through
 * the inherited helpers.
 */
package com.bradato.util.serialization.query.phrase;

import com.bradato.model.query.phrase.TermRange;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class TermRangeConverter extends AbstractPhraseConverter {

    @Override
    public boolean canConvert(Class clazz) {
        return TermRange.class.equals(clazz);
    }

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        TermRange phrase = (TermRange) source;

        if (phrase.getLowerTerm() != null) {
            writer.addAttribute("lower", phrase.getLowerTerm());
        }
        // Both flags are written even when false, so the reader never has to rely on its fallback
        // for them; e.g. an exclusive upper bound gives includeUpper="false".
        if (phrase.isIncludeLower()) {
            writer.addAttribute("includeLower", "true");
        } else {
            writer.addAttribute("includeLower", "false");
        }
        if (phrase.getUpperTerm() != null) {
            writer.addAttribute("upper", phrase.getUpperTerm());
        }
        if (phrase.isIncludeUpper()) {
            writer.addAttribute("includeUpper", "true");
        } else {
            writer.addAttribute("includeUpper", "false");
        }

        addParameters(writer, context, phrase);
    }

    @Override
    public TermRange unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        TermRange phrase = new TermRange();

        // A bound left out by marshal because it was null reads back as null here.
        phrase.setLowerTerm(reader.getAttribute("lower"));
        phrase.setUpperTerm(reader.getAttribute("upper"));
        // The fallback for a missing flag is the value a new TermRange already holds, so an absent
        // attribute leaves the constructor's setting in place.
        phrase.setIncludeLower(getAttribute(reader, "includeLower", phrase.isIncludeLower()));
        phrase.setIncludeUpper(getAttribute(reader, "includeUpper", phrase.isIncludeUpper()));
        getParameters(reader, context, phrase);

        return phrase;
    }
}
