/*
 * Converts StoredField objects to and from an element that carries only field and alias
 * attributes, with no child nodes.
 */
package com.bradato.util.serialization.fields;

import com.bradato.model.request.fields.StoredField;
import com.bradato.util.serialization.AbstractConverter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class StoredFieldConverter extends AbstractConverter {
  
  @Override
  public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
    return StoredField.class.equals(type);
  }

  @Override
  public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
    StoredField field = (StoredField)source;
    // field is written through the base addAttribute helper, while alias uses the writer directly
    // and only when containsAlias is true.
    addAttribute(writer, "field", field.getFieldName());
    if (field.containsAlias()) {
      writer.addAttribute("alias", field.getAlias());
    }
  }

  @Override
  public StoredField unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    // Either attribute, if missing on input, is passed to the constructor as null; no check is
    // made here.
    return new StoredField(reader.getAttribute("field"), reader.getAttribute("alias"));
    
  }

}
