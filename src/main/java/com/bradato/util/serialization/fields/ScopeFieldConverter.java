/*
 * Converts ScopeField objects using attributes only: the field name, the scope and the alias, plus
 * the mode unless it is TEXT, which unmarshal assumes when the mode attribute is absent.
 */
package com.bradato.util.serialization.fields;

import com.bradato.model.request.fields.ScopeField;
import com.bradato.util.serialization.AbstractConverter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class ScopeFieldConverter extends AbstractConverter {
  
  @Override
  public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
    return ScopeField.class.equals(type);
  }

  @Override
  public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
    ScopeField field = (ScopeField)source;
    ScopeField.ScopeMode mode = field.getMode();
    addAttribute(writer, "field", field.getFieldName());
    addAttribute(writer, "scope", field.getScope());
    // TEXT is the default when reading, so omit it if it is this mode
    if (mode != ScopeField.ScopeMode.TEXT) {
      addAttribute(writer, "mode", mode.toString());
    }
    if (field.containsAlias()) {
      writer.addAttribute("alias", field.getAlias());
    }
  }

  @Override
  public ScopeField unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    String mode = reader.getAttribute("mode");
    // The mode text is upper-cased before valueOf, so lower-case input such as "text" still
    // matches TEXT; a name that matches no constant makes valueOf throw IllegalArgumentException.
    ScopeField.ScopeMode scopeMode = (mode != null) ? ScopeField.ScopeMode.valueOf(mode.toUpperCase()) : ScopeField.ScopeMode.TEXT;
    // Absent field, scope or alias attributes reach the constructor as null.
    return new ScopeField(scopeMode, reader.getAttribute("field"), reader.getAttribute("scope"), reader.getAttribute("alias"));
  }

}
