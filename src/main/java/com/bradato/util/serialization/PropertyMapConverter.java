/*
 * Converts a PropertyMap to and from XML: marshal writes each entry as a "property" child via
 * marshalProperties, and unmarshal reads every child back into a new map.
 */
package com.bradato.util.serialization;

import com.bradato.util.PropertyMap;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * Converts a PropertyMap to one "property" element an entry.
 */
public class PropertyMapConverter extends AbstractConverter {

  @Override
  public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
    // Only PropertyMap itself matches, not subclasses.
    return PropertyMap.class.equals(type);
  }

  @Override
  public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
    marshalProperties(writer, context, "property", ((PropertyMap) source).entrySet().iterator());
  }

  @Override
  public PropertyMap unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    PropertyMap map = new PropertyMap();
    while (reader.hasMoreChildren()) {
      reader.moveDown();
      // Every child is read as a property whatever its element name.
      map.put(unmarshalPropertyName(reader), unmarshalPropertyValue(reader, context));
      reader.moveUp();
    }
    // With no children the result is an empty map, not null.
    return map;
  }
}
