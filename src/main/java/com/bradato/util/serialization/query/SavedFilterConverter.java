/*
 * Writes a SavedFilter as an element with an optional name attribute plus its boost and
 * parameters, and reads that back. It is built from the name first, then given its boost and
 * parameters; unlike the other query converters here, no wrapped query child is written.
 */
package com.bradato.util.serialization.query;

import com.bradato.model.query.SavedFilter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * XStream converter for SavedFilter instances.
 */
public class SavedFilterConverter extends AbstractQueryConverter {
    public static final String ALIAS = "savedFilter";

    public boolean canConvert(Class clazz) {
        // Only the exact class matches, so subclasses are not handled here.
        return SavedFilter.class.equals(clazz);
    }

    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        final SavedFilter q = (SavedFilter)source;
        final String name = q.getName();
        // The name attribute is optional, and when it is absent the filter is rebuilt with a null
        // name.
        if(name != null){
            writer.addAttribute("name", name);
        }
        marshalBoost(q, writer);
        marshalParameters(q, writer, context);
    }

    @Override
    public SavedFilter unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        final SavedFilter q = new SavedFilter(reader.getAttribute("name"));
        // The boost attribute belongs to this element and is read before unmarshalParameters moves
        // down into the children.
        unmarshalBoost(q, reader);
        unmarshalParameters(q, reader, context);
        return q;
    }   
}
