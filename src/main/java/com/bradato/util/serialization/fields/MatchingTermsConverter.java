/*
 * Converts a matching-terms expression purely as attributes (field name, scope, term type and
 * alias), with no child elements written or read.
 */
package com.bradato.util.serialization.fields;

import com.bradato.model.request.fields.MatchingTerms;
import com.bradato.util.serialization.AbstractConverter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class MatchingTermsConverter extends AbstractConverter {
  
  /** {@inheritDoc} */
  @Override
  public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
    return MatchingTerms.class.equals(type);
  }

  /** {@inheritDoc} */
  @Override
  public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
    MatchingTerms field = (MatchingTerms) source;
    
    addAttribute(writer, "field", field.getFieldName());
    addAttribute(writer, "scope", field.getScope());
    // SEARCH is never written, so on reading, an absent type keeps the constructor's term type. A
    // SEARCH value therefore round-trips only if that constructor default is SEARCH.
    if (field.getTermType() != MatchingTerms.TermType.SEARCH) {
      addAttribute(writer, "type", field.getTermType());
    }

    if (field.containsAlias()) {
      writer.addAttribute("alias", field.getAlias());
    }
  }

  /**{@inheritDoc}. */
  @Override
  public MatchingTerms unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    
    MatchingTerms field = new MatchingTerms(reader.getAttribute("field"), reader.getAttribute("alias"));
    field.setScope(reader.getAttribute("scope"));
    
    String type = reader.getAttribute("type");
    if (type != null) {
      // The value is upper-cased before valueOf, so "search" becomes "SEARCH" and maps to
      // TermType.SEARCH. A name matching no constant throws IllegalArgumentException.
      field.setTermType(MatchingTerms.TermType.valueOf(type.toUpperCase()));
    }

    return field;
  }
}
