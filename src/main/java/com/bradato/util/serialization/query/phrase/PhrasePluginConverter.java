/*
 * Converts a PhrasePlugin to and from XStream XML, keeping its name in a "name" attribute and
 * handing its parameters to the shared helpers of AbstractPhraseConverter.
 */
package com.bradato.util.serialization.query.phrase;

import com.bradato.model.query.phrase.PhrasePlugin;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * XStream converter for the PhrasePlugin.
 */
public class PhrasePluginConverter extends AbstractPhraseConverter {

    @SuppressWarnings("rawtypes")
    @Override
    public boolean canConvert(Class clazz) {
        // Exact class equality means subclasses of PhrasePlugin are not claimed by this converter.
        return PhrasePlugin.class.equals(clazz); 
    }

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        PhrasePlugin phrase = (PhrasePlugin) source;
        // A null name writes no attribute at all.
        if(phrase.getName() != null) {
            writer.addAttribute("name", phrase.getName());
        }
        addParameters(writer,context,phrase);
    }

    @Override
    public PhrasePlugin unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        // With no name attribute, getAttribute returns null, so such an element reads back with a
        // null name.
        PhrasePlugin phrase  = new PhrasePlugin(reader.getAttribute("name"));
        getParameters(reader,context,phrase);

        return phrase;
    }
}
