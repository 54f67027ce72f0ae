/*
 * Converts a matching-fields expression: the minimum boost and alias as attributes, and the query
 * as a single child handled by the base-class node helpers.
 */
package com.bradato.util.serialization.fields;

import com.bradato.model.query.Query;
import com.bradato.model.request.fields.MatchingFields;
import com.bradato.util.serialization.AbstractConverter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class MatchingFieldsConverter extends AbstractConverter {
  
  /** {@inheritDoc} */
  @Override
  public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
    return MatchingFields.class.equals(type);
  }

  /** {@inheritDoc} */
  @Override
  public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
    MatchingFields field = (MatchingFields) source;
    
    addAttribute(writer, "minimumBoost", field.getMinimumBoost());

    if (field.containsAlias()) {
      writer.addAttribute("alias", field.getAlias());
    }
    // marshalNode receives the query even when it is null; how that case is written is decided
    // inside marshalNode.
    marshalNode(field.getQuery(), writer, context, mapper);
  }

  /**{@inheritDoc}. */
  @Override
  public MatchingFields unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    
    // Constructing the object first lets the constructor's minimum boost serve as the default when
    // the attribute is absent.
    MatchingFields field = new MatchingFields(reader.getAttribute("alias"));
    field.setMinimumBoost(getAttribute(reader, "minimumBoost", field.getMinimumBoost()));
    
    // Without a child, setQuery is never called, so the query stays as the constructor left it.
    if (reader.hasMoreChildren()) {
      reader.moveDown();
      // Query.class is passed as the expected type, so the child is read as a Query.
      field.setQuery(unmarshalNode(field, reader, context, Query.class));
      reader.moveUp();
    }
    return field;
  }
}
