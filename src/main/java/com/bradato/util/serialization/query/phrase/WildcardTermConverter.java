/*
 * Maps a WildcardTerm to XML attributes and back. Text, the offsets and the annotations are
 * attributes, parameters use the inherited helpers, and no child phrases are written.
 */
package com.bradato.util.serialization.query.phrase;

import com.bradato.model.query.phrase.WildcardTerm;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class WildcardTermConverter extends AbstractPhraseConverter {

    @Override
    public boolean canConvert(Class clazz) {
        return WildcardTerm.class.equals(clazz);
    }

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        WildcardTerm phrase = (WildcardTerm) source;

        if (phrase.getText() != null) {
            writer.addAttribute("text", phrase.getText());
        }
        // Offsets equal to 0 are skipped on write, and unmarshal supplies 0 when one is absent;
        // e.g. offsets 0 and 0 write neither attribute and still read back as 0 and 0.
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
    public WildcardTerm unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        WildcardTerm phrase = new WildcardTerm();

        // Absent text gives null, the same value that caused marshal to skip the attribute.
        phrase.setText(reader.getAttribute("text"));
        phrase.setStartOffset(getAttribute(reader, "startOffset", 0));
        phrase.setEndOffset(getAttribute(reader, "endOffset", 0));
        phrase.setAnnotations(getAnnotations(reader.getAttribute("annotations")));
        getParameters(reader, context, phrase);

        return phrase;
    }
}
